/*
 * Builds and sends the addCreditCardAndSubscription command, which registers a credit card
 * together with a recurring subscription taken from the checkout session. The constructor fills
 * the inherited params with card, user, amount, transaction and subscription fields. It
 * AES-encrypts the card token with the device's stored symmetric key and keeps that key in
 * encryptionKey. subscribe, reached through execute, encrypts the session's APP_KEY with the same
 * key and posts the params secured with deviceId. It then stores any new symmetric key on the
 * device and copies the returned subscription identifiers and status into the session's
 * subscription.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.UserDetails;
import com.elnerio.android.lib.model.ZooZSubscription;
import com.elnerio.android.lib.model.enums.SubscriptionStatus;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class CreditCardSubscriptionRequest.
 */
public final class CreditCardSubscriptionRequest extends ServerRequest {

	/** The expiry format. */
	protected final SimpleDateFormat expiryFormat = new SimpleDateFormat("MM-yy");
	
	/**
	 * Symmetric key read from the device key store once, at construction. It encrypts both the
	 * card number and, in subscribe, the APP_KEY, so a key saved after this object was built is
	 * not picked up by it.
	 */
	private String encryptionKey;
	
	/**
	 * Instantiates a new credit card subscription request.
	 *
	 * @param context the context
	 * @param payAmount the pay amount
	 * @param currencyCode the currency code
	 * @param trxGUID the trx guid
	 * @param paymentOption the payment option
	 */
	public CreditCardSubscriptionRequest(Context context, double payAmount,
			String currencyCode, String trxGUID, CreditCardPaymentMethod paymentOption) {
		super(context);
		
		encryptionKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");

		addParam("cvvNumber", paymentOption.getExtraData());
		addParam("expirationDate", expiryFormat.format(paymentOption.getValidDate()));
		addParam("cardHolderName", paymentOption.getCardHolderName());
		String encryptedCard = CryptoUtils.encryptAes(paymentOption.getToken(), encryptionKey);
		addParam("cardNumber", encryptedCard);
		
		// The card's label is sent as userIdNumber. Its display name and image URL are put into
		// the session's user details as addressZip and email, and those details are written back
		// to the session before addUserDetails is called.
		final UserDetails uDetails = CheckoutSession.getInstance().getUserDetails();
		addParam("userIdNumber", paymentOption.getLabel());
		uDetails.put("addressZip", paymentOption.getDisplayName());
		uDetails.put("email", paymentOption.getImageUrl());
		CheckoutSession.getInstance().setUserDetails(uDetails);
		
		addUserDetails();
		addParam(
				"pinCode",
				CryptoUtils.hashSha1(null));
		
		addParam("amount", String.valueOf(payAmount));
		addParam("currencyCode", currencyCode);
		addParam("trxGUID", trxGUID);
		
		// The period number, unit and recurrence come from the session's subscription and are sent
		// as strings. A null subscription makes this line throw NullPointerException.
		final ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();
		addParam("periodNumber", String.valueOf(subscription.getPeriodNumber()));
		addParam("periodUnit", String.valueOf(subscription.getPeriodUnit()));
		addParam("recurring", String.valueOf(subscription.getRecurrence()));
		addDeviceSignatures();
		addInvoiceDetails();
	}

	@Override
	protected final String getCommand() {
		return "addCreditCardAndSubscription";
	}

	/**
	 * Sends the request and stores the returned symmetric key and subscription data.
	 */
	public final KeyValueEntry subscribe() throws PaymentException {
		// Uses the key cached at construction rather than reloading it from the key store.
		String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance()
				.getString("APP_KEY"), encryptionKey);
		JSONObject jsonMessage = ServerClient.getInstance().postSecured(params,
				encryptedKey, deviceId);

		try {
			final JSONObject jsonResponse = JsonUtil.unwrapResponse(jsonMessage);
			// A returned symmetricKey overwrites the stored SYMMETRIC_KEY, so later requests that
			// load it encrypt with the new value.
			if (!jsonResponse.isNull("symmetricKey")) {
				final String newSymmetricKey = jsonResponse
						.getString("symmetricKey");
				DeviceSignature.saveProperty(context,
						DeviceSignature.keyStoreName, "SYMMETRIC_KEY",
						newSymmetricKey);
			}
			
			// Only fields present and non-null in the response are copied, and absent ones keep
			// their previous values. An unrecognised subscriptionStatus name makes valueOf throw
			// IllegalArgumentException, which the JSONException handler does not catch.
			final ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();
			if (!jsonResponse.isNull("subscriptionID")) {
				subscription.setSubscriptionId(jsonResponse.getString("subscriptionID"));
			}
			if (!jsonResponse.isNull("subscriptionDisplayID")) {
				subscription.setSubscriptionDisplayId(jsonResponse.getInt("subscriptionDisplayID"));
			}				
			if (!jsonResponse.isNull("subscriptionStatus")) {
				subscription.setSubscriptionStatus(SubscriptionStatus.valueOf(jsonResponse.getString("subscriptionStatus")));
			}		
			CheckoutSession.getInstance().setSubscription(subscription);
			
			// The result is always null; the outcome is left in the session's subscription.
			return null;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}

	@Override
	public final Object execute() throws PaymentException {
		return subscribe();
	}

}
