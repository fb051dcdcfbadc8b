/*
 * Sends the addKlarnaAndPay command to pay an amount through the Klarna fund source selected in
 * the checkout session. The constructor adds user, amount, currency, GUID, invoice and device
 * fields, then the source's personal number as klarnaPno. pay, reached through execute, encrypts
 * the app key with the stored symmetric key, posts the params secured and reads the payment id,
 * token and status into a KeyValueEntry.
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
import com.elnerio.android.lib.model.KlarnaFundSource;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class KlarnaPayRequest.
 */
public final class KlarnaPayRequest extends ServerRequest {

	/**
	 * Instantiates a new klarna pay request.
	 *
	 * @param context the context
	 * @param lang the request language
	 * @param payAmount the pay amount
	 * @param currencyCode the currency code
	 * @param trxGUID the trx guid
	 */
	public KlarnaPayRequest(Context context, String lang, double payAmount, String currencyCode, String trxGUID) {
		// Passes lang to the superclass constructor, whereas the other requests use the
		// context-only one.
		super(context, lang);
		addUserDetails();
		addParam("amount", String.valueOf(payAmount));
		addParam("currencyCode", currencyCode);
		addParam("trxGUID", trxGUID);
		addInvoiceDetails();
		addDeviceSignatures();
		// The selected source must be a KlarnaFundSource: any other type throws
		// ClassCastException, and null throws NullPointerException at getKlarnaPno.
		KlarnaFundSource klarnaPayment = (KlarnaFundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
		// Appended directly to params as a BasicNameValuePair instead of going through addParam.
		params.add(new BasicNameValuePair("klarnaPno", klarnaPayment.getKlarnaPno()));
	}

	@Override
	protected final String getCommand() {
		return "addKlarnaAndPay";
	}

	/**
	 * Sends the request and reads the payment from the response.
	 */
	public final KeyValueEntry pay() throws PaymentException {
		// The key is loaded at send time, so a symmetric key saved by an earlier response is used.
		final String secureKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
		String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), secureKey);
		JSONObject jsonMessage = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
		final KeyValueEntry paymentKey = new KeyValueEntry();
		try {
			JSONObject jsonResponse = JsonUtil.unwrapResponse(jsonMessage);
			// Each field is optional; a missing one leaves that part of the returned entry unset.
			if (!jsonResponse.isNull("paymentId")) {
				final String paymentId = jsonResponse.getString("paymentId");
				paymentKey.setKey(paymentId);
			}
			if (!jsonResponse.isNull("paymentToken")) {
				final String paymentToken = jsonResponse.getString("paymentToken");
				paymentKey.setValue(paymentToken);
			}
			if (!jsonResponse.isNull("paymentStatus")) {
				paymentKey.setCategory(PaymentStatus.valueOf(jsonResponse.getString("paymentStatus")));
			}
			return paymentKey;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}

	@Override
	public final Object execute() throws PaymentException {
		return pay();
	}
	
}
