/*
 * Asks the server, over the secured channel, to open the session's subscription for charging with
 * a given fund source, amount, currency and PIN. The constructor reads the period and recurrence
 * from the session subscription, so one must be set before this request is built or a
 * NullPointerException follows. sendRequest writes the returned id, display id and status back
 * into that same subscription object and stores it in the session again. Its own return value is
 * always null, so callers read the outcome from the session.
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
import com.elnerio.android.lib.model.ZooZSubscription;
import com.elnerio.android.lib.model.enums.SubscriptionStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to request a subscription to be open for charging.
 * 
 */
public final class OpenSubscriptionRequest extends ServerRequest {	
	/**
	 * Instantiates a new open subscription request.
	 * 
	 * @param context
	 *            the context
	 * @param pinCode
	 *            the pin code
	 * @param total
	 *            the total
	 * @param currencyCode
	 *            the currency code
	 * @param fundsourceId
	 *            the fund source id
	 * @param trxGuid
	 *            the trx guid
	 */
	public OpenSubscriptionRequest(Context context, final String pinCode, final double total, final String currencyCode, int fundsourceId, String trxGuid) {
		super(context);
		
		addUserDetails();
		// String.valueOf on a double turns 9.99 into "9.99" and 10 into "10.0".
		addParam("amount", String.valueOf(total));
		addParam("currencyCode", currencyCode);
		addParam("trxGUID", trxGuid);
		// The PIN is sent only as its SHA-1 hash from CryptoUtils; if addParam's check reports
		// that hash empty, no pinCode pair is sent.
		addParam("pinCode", CryptoUtils.hashSha1(pinCode));
		addParam("fundSourceId", String.valueOf(fundsourceId));
		
		ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();
		addParam("periodNumber", String.valueOf(subscription.getPeriodNumber()));
		addParam("periodUnit", String.valueOf(subscription.getPeriodUnit()));
		addParam("recurring", String.valueOf(subscription.getRecurrence()));
		
		addInvoiceDetails();
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.request.ServerRequest#getCommand()
	 */
	@Override
	protected final String getCommand() {
		return "openSubscription";
	}	
	
	/**
	 * Send request.
	 * 
	 * @return the key value entry
	 */
	public final KeyValueEntry sendRequest() {				
		try {
			String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
			String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
			JSONObject json = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
			
			try {
				JSONObject contents = JsonUtil.unwrapResponse(json);				
				KeyValueEntry entry = null;
				// Fields absent from the reply leave the subscription's current values unchanged.
				ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();
				if (!contents.isNull("subscriptionID")) {
					subscription.setSubscriptionId(contents.getString("subscriptionID"));
				}
				
				if (!contents.isNull("subscriptionDisplayID")) {
					// A non-numeric display id makes getInt throw JSONException, which becomes a
					// PaymentException.
					subscription.setSubscriptionDisplayId(contents.getInt("subscriptionDisplayID"));
				}
				
				if (!contents.isNull("subscriptionStatus")) {
					// An unknown status name throws IllegalArgumentException from valueOf, which
					// passes out unchanged.
					subscription.setSubscriptionStatus(SubscriptionStatus.valueOf(contents.getString("subscriptionStatus")));
				}				
				
				CheckoutSession.getInstance().setSubscription(subscription);				
				
				return entry;
			} catch (JSONException e) {
				throw new PaymentException(e.getMessage());
			}			
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.request.ServerRequest#execute()
	 */
	@Override
	public final Object execute() {
		return sendRequest();
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException where called, so checked exceptions leave execute
		// undeclared.
		throw (T) thrown;
	}
}
