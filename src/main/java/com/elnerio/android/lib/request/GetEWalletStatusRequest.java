/*
 * Polls the payment status of an e-wallet transaction by its GUID over the secured channel. The
 * constructor adds the GUID, user and invoice details and device signatures. fetchStatus()
 * encrypts APP_KEY using the stored symmetric key, posts, and copies the returned payment fields
 * onto a KeyValueEntry. A symmetric key must therefore have been saved by an earlier unsecured
 * request.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetEWalletStatusRequest extends ServerRequest {

  public GetEWalletStatusRequest(Context context, String trxGuid) {
    super(context);
    addParam("trxGUID", trxGuid);
    addUserDetails();
    addInvoiceDetails();
    addDeviceSignatures();
  }

  @Override
  protected String getCommand() {
    return "getPaymentStatusForEWallet";
  }

  public KeyValueEntry fetchStatus() {
    String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName,
        "SYMMETRIC_KEY");
    String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
    JSONObject resp = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
    KeyValueEntry result = new KeyValueEntry();
    try {
      JSONObject root = JsonUtil.unwrapResponse(resp);
      // Each field is copied only when present: paymentId into the key, paymentToken into the
      // value and paymentStatus into the category. Absent fields stay unset.
      if (!root.isNull("paymentId")) {
        result.setKey(root.getString("paymentId"));
      }
      if (!root.isNull("paymentToken")) {
        result.setValue(root.getString("paymentToken"));
      }
      if (!root.isNull("paymentStatus")) {
        result.setCategory(PaymentStatus.valueOf(root.getString("paymentStatus")));
      }
    } catch (JSONException e) {
      // Malformed or unexpected JSON becomes a PaymentException carrying the parser's message.
      throw new PaymentException(e.getMessage());
    }
    return result;
  }

  @Override
  public Object execute() {
    return fetchStatus();
  }

}
