/*
 * Polls the payment status of a carrier-billing transaction by its GUID. It posts unsecured, so it
 * needs no stored symmetric key and may itself return one, which fetchStatus() saves. It then
 * copies paymentId, paymentToken and paymentStatus onto a KeyValueEntry. The mobile operator's
 * country, name and price level are read from CheckoutSession at construction.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetCarrierBillingStatusRequest extends ServerRequest {

  public GetCarrierBillingStatusRequest(Context context, String trxGuid) {
    super(context);
    addParam("trxGUID", trxGuid);
    addUserDetails();
    addInvoiceDetails();
    addDeviceSignatures();
    // These pairs go straight into params rather than through addParam. pinCode is sent with a
    // null value.
    params.add(new BasicNameValuePair("operatorCountry", CheckoutSession.getInstance().getString(
        "MOBILE_OPERATOR_COUNTRY")));
    params.add(new BasicNameValuePair("operatorName", CheckoutSession.getInstance().getString(
        "MOBILE_OPERATOR_NAME")));
    params.add(new BasicNameValuePair("operatorPriceLevel", CheckoutSession.getInstance().getString(
        "MOBILE_OPERATOR_PRICE_LEVEL")));
    params.add(new BasicNameValuePair("pinCode", null));
  }

  @Override
  protected String getCommand() {
    return "getPaymentStatusForCarrierBilling";
  }

  public KeyValueEntry fetchStatus() {
    JSONObject resp = ServerClient.getInstance().postUnsecured(params);
    KeyValueEntry result = new KeyValueEntry();
    try {
      JSONObject root = JsonUtil.unwrapResponse(resp);
      // A symmetricKey in this unsecured reply replaces the stored SYMMETRIC_KEY used by later
      // secured requests.
      if (!root.isNull("symmetricKey")) {
        String symetricKeyStr = root.getString("symmetricKey");
        DeviceSignature.saveProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY",
            symetricKeyStr);
      }
      if (!root.isNull("paymentId")) {
        result.setKey(root.getString("paymentId"));
      }
      if (!root.isNull("paymentToken")) {
        result.setValue(root.getString("paymentToken"));
      }
      // Fields missing from the response stay unset on the result. An unknown status name throws
      // IllegalArgumentException rather than PaymentException.
      if (!root.isNull("paymentStatus")) {
        result.setCategory(PaymentStatus.valueOf(root.getString("paymentStatus")));
      }
    } catch (JSONException e) {
      throw new PaymentException(e.getMessage());
    }
    return result;
  }

  @Override
  public Object execute() {
    return fetchStatus();
  }
}
