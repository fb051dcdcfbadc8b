/*
 * Registers a card or bank-account fund source without charging it. It uses the same field mapping
 * as the pay variant but sends only a currency, with no amount or transaction GUID. execute()
 * calls addPaymentOption(), which posts unsecured and keeps any returned symmetricKey for later
 * secured requests.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.UserDetails;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddUserAndPaymentOptionRequest extends ServerRequest {

  protected final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-yy");

  public AddUserAndPaymentOptionRequest(Context context, FundSource fundSource, String currencyCode) {
    super(context);

    // Card fields map the token to cardNumber and the extra data to cvvNumber. The label, display
    // name and image URL are routed to userIdNumber, addressZip and email, the last two through
    // the session's user details.
    if (fundSource instanceof CreditCardPaymentMethod) {
      CreditCardPaymentMethod cc = (CreditCardPaymentMethod)fundSource;

      addParam("cardNumber", cc.getToken());
      addParam("cvvNumber", cc.getExtraData());
      addParam("expirationDate", dateFormat.format(cc.getValidDate()));
      addParam("cardHolderName", cc.getCardHolderName());

      UserDetails userDetails = CheckoutSession.getInstance().getUserDetails();
      addParam("userIdNumber", cc.getLabel());
      userDetails.put("addressZip", cc.getDisplayName());
      userDetails.put("email", cc.getImageUrl());

      CheckoutSession.getInstance().setUserDetails(userDetails);

    } else if (fundSource instanceof ElvFundSource) {
      ElvFundSource ec = (ElvFundSource)fundSource;
      addParam("bankAccountHolder", ec.getAccountHolder());
      addParam("bankAccountNumber", ec.getAccountNumber());
      addParam("bankCountry", ec.getBankCountry());
      addParam("bankNumber", ec.getBankNumber());
      addParam("paymentOption", ec.getSubtitle());
      addParam("bankType", ec.getType().name());
    }

    addUserDetails();
    addParam("currencyCode", currencyCode);
    addInvoiceDetails();
    addDeviceSignatures();
  }

  @Override
  protected String getCommand() {
    return "addUserAndPaymentOption";
  }

  /**
   * Always returns null. Its only effect is storing the symmetricKey when the response carries
   * one, and a JSONException while unwrapping or reading becomes a PaymentException.
   */
  public KeyValueEntry addPaymentOption() {
    JSONObject resp = ServerClient.getInstance().postUnsecured(params);
    KeyValueEntry result = null;
    try {
      JSONObject root = JsonUtil.unwrapResponse(resp);
      if (!root.isNull("symmetricKey")) {
        String symetricKeyStr = root.getString("symmetricKey");
        DeviceSignature.saveProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY",
            symetricKeyStr);
      }
    } catch (JSONException e) {
      throw new PaymentException(e.getMessage());
    }
    return result;
  }

  @Override
  public Object execute() {
    return addPaymentOption();
  }

}
