/*
 * Charges an already registered fund source by id through the secured doPay command, authorised by
 * a hashed PIN. The constructor records the fund source's type and builds params. pay() posts them
 * and uses that recorded type to choose the result object and to update the fund source held in
 * the session under SELECTED_FUND_SOURCE. Every type then receives paymentId, paymentToken and
 * paymentStatus.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.CreditCardFundSource;
import com.elnerio.android.lib.model.DwollaFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.QiwiPaymentMethod;
import com.elnerio.android.lib.model.enums.EWalletType;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import org.json.JSONException;
import org.json.JSONObject;

public final class DoPayRequest extends ServerRequest {

  /**
   * Captured at construction; pay() branches on this value rather than on the session's fund
   * source.
   */
  private EWalletType fundSourceType;

  public DoPayRequest(Context context, String pinCode, double amount, String currencyCode, FundSource fundSource,
      String trxGuid) {
    super(context);
    addUserDetails();
    fundSourceType = fundSource.getType();

    // Only credit cards send cvvNumber, taken from the extra data. The cast requires a
    // CreditCard-typed fund source to be a CreditCardFundSource.
    if (fundSourceType == EWalletType.CreditCard) {
      CreditCardFundSource cc = (CreditCardFundSource)fundSource;
      addParam("cvvNumber", cc.getExtraData());
    }

    addParam("amount", String.valueOf(amount));
    addParam("currencyCode", currencyCode);
    addParam("trxGUID", trxGuid);
    addParam("pinCode", CryptoUtils.hashSha1(pinCode));
    addParam("fundSourceId", String.valueOf(fundSource.getFundSourceId()));
    addInvoiceDetails();
  }

  @Override
  protected String getCommand() {
    return "doPay";
  }

  public KeyValueEntry pay() {
    String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName,
        "SYMMETRIC_KEY");
    String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
    JSONObject resp = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
    KeyValueEntry result = new KeyValueEntry();
    // The response updates the fund source stored in the session, which need not be the object
    // passed to the constructor.
    FundSource fundSource = (FundSource)CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
    try {
      JSONObject root = JsonUtil.unwrapResponse(resp);
      // e-wallet payments return a provider-specific result
      switch (fundSourceType) {
        // For Qiwi, referenceId becomes the payment method's account id. qiwiRedirectUrl is set
        // both as the result's redirect URL and as the wallet account.
        case Qiwi:
          result = new PaymentRequest();
          ((QiwiPaymentMethod)fundSource).resetType();
          if (!root.isNull("referenceId")) {
            String accountId = root.getString("referenceId");
            if (fundSource != null && fundSource instanceof QiwiPaymentMethod)
              ((QiwiPaymentMethod)fundSource).setAccountId(accountId);
          }
          if (!root.isNull("qiwiRedirectUrl")) {
            String walletAccount = root.getString("qiwiRedirectUrl");
            ((PaymentRequest)result).setRedirectUrl(walletAccount);
            if (fundSource != null && fundSource instanceof QiwiPaymentMethod)
              ((QiwiPaymentMethod)fundSource).setWalletAccount(walletAccount);
          }
          break;
        // For Dwolla, checkoutId is copied onto both the result and the fund source.
        case Dwolla:
          result = new DwollaPayment();
          ((DwollaFundSource)fundSource).resetType();
          if (!root.isNull("checkoutId")) {
            String checkoutId = root.getString("checkoutId");
            ((DwollaPayment) result).setCheckoutId(checkoutId);
            if (fundSource != null && fundSource instanceof DwollaFundSource) {
              ((DwollaFundSource) fundSource).setCheckoutId(checkoutId);
            }
          }
          break;
      }
      // These fields apply to every type; outside the switch cases the result stays a plain
      // KeyValueEntry.
      if (!root.isNull("paymentId")) {
        result.setKey(root.getString("paymentId"));
      }
      if (!root.isNull("paymentToken")) {
        result.setValue(root.getString("paymentToken"));
      }
      if (!root.isNull("paymentStatus")) {
        result.setCategory(PaymentStatus.valueOf(root.getString("paymentStatus")));
      }
      // resetType() runs only when parsing succeeded; a JSONException skips it and surfaces as a
      // PaymentException.
      fundSource.resetType();
    } catch (JSONException e) {
      throw new PaymentException(e.getMessage());
    }
    return result;
  }

  @Override
  public Object execute() {
    return pay();
  }

}
