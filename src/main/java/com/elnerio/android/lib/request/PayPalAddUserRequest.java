/*
 * Registers the user with PayPal as the fund source and obtains a preapproval key through the
 * unsecured addUserAndPayPal command. The constructor makes sure the session holds a transaction
 * GUID and sends it. fetchPreapprovalKey() posts and saves any symmetricKey for later secured
 * calls. It then fills the PayPalPaymentMethod stored under SELECTED_FUND_SOURCE with the returned
 * fund source id, preapproval key and account email.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.PayPalPaymentMethod;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayPalAddUserRequest extends ServerRequest {

  public PayPalAddUserRequest(Context context) {
    super(context);
    addUserDetails();
    // A GUID is generated only when MoneyFormat.isEmpty reports the session value empty, so
    // repeated construction within a session reuses the same TRX_GUID.
    if (MoneyFormat.isEmpty(CheckoutSession.getInstance().getString("TRX_GUID"))) {
      CheckoutSession.getInstance().put("TRX_GUID", UUID.randomUUID().toString());
    }
    addParam("trxGUID", CheckoutSession.getInstance().getString("TRX_GUID"));
    addDeviceSignatures();
  }

  @Override
  protected String getCommand() {
    return "addUserAndPayPal";
  }

  public String fetchPreapprovalKey() {
    JSONObject resp = ServerClient.getInstance().postUnsecured(params);
    String key = null;
    // The selected fund source must be a PayPalPaymentMethod, otherwise this cast throws
    // ClassCastException before anything is parsed.
    PayPalPaymentMethod ppFundSource = (PayPalPaymentMethod)CheckoutSession.getInstance().getValue(
        "SELECTED_FUND_SOURCE");
    try {
      JSONObject root = JsonUtil.unwrapResponse(resp);
      if (!root.isNull("symmetricKey")) {
        String symetricKeyStr = root.getString("symmetricKey");
        DeviceSignature.saveProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY",
            symetricKeyStr);
      }
      if (!root.isNull("fundSourceId")) {
        ppFundSource.setFundSourceId(root.getInt("fundSourceId"));
      }
      if (!root.isNull("preapprovalKey")) {
        key = root.getString("preapprovalKey");
        ppFundSource.setPreapprovalKey(key);
      }
      if (!root.isNull("accountEmail")) {
        ppFundSource.setAccountEmail(root.getString("accountEmail"));
      }
      ppFundSource.resetType();
    } catch (JSONException e) {
      throw new PaymentException(e.getMessage());
    }
    // Returns null when the response has no preapprovalKey; the fund source is still updated with
    // whatever else came back.
    return key;
  }

  @Override
  public Object execute() {
    return fetchPreapprovalKey();
  }

}
