/*
 * Builds the server command that registers the user, adds the Klarna fund source and pays, all in
 * one call. The constructor fills the inherited params with user, amount, invoice, device and
 * Klarna data. pay(), reached through execute(), posts those params and turns the reply into a
 * KeyValueEntry of payment id, token and status, saving any symmetric key the reply carries.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.KlarnaFundSource;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddUserAndKlarnaPayRequest extends ServerRequest {

  public AddUserAndKlarnaPayRequest(Context context, String lang, double amount, String currencyCode, String trxGuid) {
    super(context, lang);
    addUserDetails();
    // String.valueOf(double) writes 10 as "10.0" and 10.5 as "10.5".
    addParam("amount", String.valueOf(amount));
    addParam("currencyCode", currencyCode);
    addParam("trxGUID", trxGuid);
    addInvoiceDetails();
    addDeviceSignatures();
    // The session's selected fund source must be a KlarnaFundSource: another type throws
    // ClassCastException here, and a missing one throws NullPointerException on the next line.
    KlarnaFundSource klarnaFound = (KlarnaFundSource)CheckoutSession.getInstance().getValue(
        "SELECTED_FUND_SOURCE");
    params.add(new BasicNameValuePair("klarnaPno", klarnaFound.getKlarnaPno()));

  }

  @Override
  protected String getCommand() {
    return "addUserAndKlarnaAndPay";
  }

  public KeyValueEntry pay() {
    JSONObject resp = ServerClient.getInstance().postUnsecured(params);
    KeyValueEntry result = new KeyValueEntry();
    try {
      JSONObject root = JsonUtil.unwrapResponse(resp);
      // isNull is true for a missing key and for a JSON null alike, so a reply without a field
      // leaves that part of the result unset.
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
      if (!root.isNull("paymentStatus")) {
        // An unknown status name makes valueOf throw IllegalArgumentException, which is not a
        // JSONException and so is not turned into a PaymentException.
        result.setCategory(PaymentStatus.valueOf(root.getString("paymentStatus")));
      }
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
