/*
 * Sends the addPayPal command and applies the response to the PayPal method selected in the
 * checkout session. fetchPreapprovalKey, reached through execute, encrypts the app key with the
 * stored symmetric key and posts secured. It then copies the returned preapproval key, fund source
 * id and account email onto the selected method and returns the preapproval key.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.PayPalPaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PayPalRequest.
 */
public final class PayPalRequest extends ServerRequest {

	/**
	 * Instantiates a new pay pal request.
	 *
	 * @param context the context
	 */
	public PayPalRequest(Context context) {
		// This constructor adds no parameters of its own.
		super(context);
	}

	@Override
	protected final String getCommand() {
		return "addPayPal";
	}

	/**
	 * Sends the request and returns the PayPal preapproval key, if any.
	 */
	public final String fetchPreapprovalKey() throws PaymentException {
		final String secureKey = DeviceSignature.loadProperty(context,
				DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
		String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance()
				.getString("APP_KEY"), secureKey);
		JSONObject jsonMessage = ServerClient.getInstance().postSecured(params,
				encryptedKey, deviceId);

		// Stays null when the response has no preapprovalKey, and that null is what the method
		// returns.
		String preapprovalKey = null;
		final FundSource paymentOption =(FundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
		// The selected source must be a PayPalPaymentMethod, or the cast throws
		// ClassCastException. A null source fails at the first setter reached, or at resetType if
		// the response carries none of the fields.
		PayPalPaymentMethod paypal = (PayPalPaymentMethod)paymentOption;
		try {
			final JSONObject jsonResponse = JsonUtil.unwrapResponse(jsonMessage);
			if (!jsonResponse.isNull("preapprovalKey")) {
				preapprovalKey = jsonResponse.getString("preapprovalKey");
				paypal.setPreapprovalKey(preapprovalKey);
			}
			if (!jsonResponse.isNull("fundSourceId")) {
				paypal.setFundSourceId(jsonResponse.getInt("fundSourceId") );
			}
			
			if (!jsonResponse.isNull("accountEmail")) {
				paypal.setAccountEmail(jsonResponse.getString("accountEmail"));
			}
			// paymentOption and paypal are the same object, so this resets the PayPal method just
			// updated.
			paymentOption.resetType();
			return preapprovalKey;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}

	@Override
	public final Object execute() throws PaymentException {
		return fetchPreapprovalKey();
	}

}
