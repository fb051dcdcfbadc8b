/*
 * Sends the addUserAndCreditCardAndSubscription command, which registers a user, a credit card and
 * a recurring subscription in one unsecured call. The constructor adds the card fields and the
 * session user details, with the card's display name and image URL stored as addressZip and email
 * first. It also adds amount, currency, the session subscription's period and recurrence, GUID,
 * invoice and device fields. subscribe, reached through execute, posts without an encrypted app
 * key, saves any returned symmetric key and copies the subscription id, display id and status into
 * the session's subscription.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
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
 * The Class UserCreditCardSubscriptionRequest.
 */
public final class UserCreditCardSubscriptionRequest extends ServerRequest {

	/** The expiry format. */
	protected final SimpleDateFormat expiryFormat = new SimpleDateFormat("MM-yy");
	
	/**
	 * Instantiates a new user credit card subscription request.
	 *
	 * @param context the context
	 * @param paymentOption the payment option
	 * @param payAmount the pay amount
	 * @param currencyCode the currency code
	 * @param trxGuid the trx guid
	 */
	public UserCreditCardSubscriptionRequest(Context context,
			CreditCardPaymentMethod paymentOption, double payAmount,
			String currencyCode, String trxGuid ) {
		super(context);
		
		// The token is added as is, without the AES step the other card requests apply, and
		// subscribe posts unsecured, so this request never loads the stored symmetric key.
		addParam("cardNumber", paymentOption.getToken());
		addParam("cvvNumber", paymentOption.getExtraData());
		addParam("expirationDate", expiryFormat.format(paymentOption.getValidDate()));
		addParam("cardHolderName", paymentOption.getCardHolderName());
		// The updated user details are written back to the session before addUserDetails is
		// called.
		final UserDetails uDetails = CheckoutSession.getInstance().getUserDetails();
		addParam("userIdNumber", paymentOption.getLabel());
		uDetails.put("addressZip", paymentOption.getDisplayName());
		uDetails.put("email", paymentOption.getImageUrl());
		CheckoutSession.getInstance().setUserDetails(uDetails);
		
		addUserDetails();

		addParam("amount", String.valueOf(payAmount));
		addParam("currencyCode", currencyCode);
		
		// A null session subscription makes the next line throw NullPointerException.
		final ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();
		addParam("periodNumber", String.valueOf(subscription.getPeriodNumber()));
		// Sent as the enum constant's name.
		addParam("periodUnit", subscription.getPeriodUnit().name());
		addParam("recurring", String.valueOf(subscription.getRecurrence()));
		addParam("trxGUID", trxGuid);
		addInvoiceDetails();
		addDeviceSignatures();
	}
	
	@Override
	protected final String getCommand() {
		return "addUserAndCreditCardAndSubscription";
	}
	
	/**
	 * Sends the request unsecured and stores the returned symmetric key and subscription data.
	 */
	public final KeyValueEntry subscribe() throws PaymentException {
		// No app key or device id is attached, so this works before any symmetric key is stored.
		JSONObject jsonMessage = ServerClient.getInstance().postUnsecured( params );

		try {
			final JSONObject jsonResponse = JsonUtil.unwrapResponse(jsonMessage);
			// A returned key becomes the stored SYMMETRIC_KEY that later secured requests load.
			if (!jsonResponse.isNull("symmetricKey")) {
				final String newSymmetricKey = jsonResponse.getString("symmetricKey");
				DeviceSignature.saveProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY",
							newSymmetricKey);
			}
			
			// Only non-null response fields are copied. An unknown status name throws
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
			// Always null; the result lives in the session's subscription.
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
