/*
 * Sends a subscription request in the background and routes the outcome. On success the result is
 * stored in the checkout session and the dialog closes with a code chosen by the PIN flag. On
 * failure the error message goes to the checkout flow's pending action. The request type depends
 * on the fund source and on isNew.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.util.Log;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.billing.CheckoutDialog;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.request.CreditCardSubscriptionRequest;
import com.elnerio.android.lib.request.OpenSubscriptionRequest;
import com.elnerio.android.lib.request.UserCreditCardSubscriptionRequest;

public final class SubscriptionTask extends ServerTask {
	
	private double amount;
	
	private String currency;
	
	private String token;
	
	private String description;
	
	private FundSource fundSource;
	
	/**
	 * Chooses between the two card request types in runInBackground.
	 */
	private boolean isNew;
	
	private CheckoutDialog callback;
	
	public SubscriptionTask(Context context, FundSource fundSource, String token, double amount, String currency, boolean isNew, CheckoutDialog callback) {
		super(context);
		
		this.fundSource = fundSource;
		
		this.token = token;
		
		this.amount = amount;
		
		this.currency = currency;
		
		this.isNew = isNew;
		
		this.callback = callback;
	}
	
	@Override
	protected final Object runInBackground(Object... params) {
		
		Object response = null;

		try {
			// Only the CreditCard type is handled; any other type throws a PaymentException
			// carrying the localized text for an unsupported source.
			switch (fundSource.getType()) {
				case CreditCard:
					// A CreditCard source that is a CreditCardPaymentMethod uses a subscribe call.
					// Any other source of that type goes through the open request, identified by
					// its fund source id.
					if (fundSource instanceof CreditCardPaymentMethod) {
						if (isNew) {
							final CreditCardSubscriptionRequest subscriptionRequest = new CreditCardSubscriptionRequest(context, amount, currency, token, (CreditCardPaymentMethod) fundSource);
							response = subscriptionRequest.subscribe();
						} else {
							final UserCreditCardSubscriptionRequest subscriptionRequest = new UserCreditCardSubscriptionRequest(context, (CreditCardPaymentMethod) fundSource, amount, currency, token);
							response = subscriptionRequest.subscribe();
						}
					} else {
						final OpenSubscriptionRequest subscriptionRequest = new OpenSubscriptionRequest(context, description, amount, currency, fundSource.getFundSourceId(), token);
						response = subscriptionRequest.sendRequest();
					}
					break;
				default:
					Log.e("SubscriptionAsyncTask", "Subscription is not supported by Fund Source.");
					throw new PaymentException(ResourceLoader.getString(R.string.fs_not_supported_error));
			}
		} catch (Throwable thrown) {
			// Passes checked failures on without declaring them.
			throw SubscriptionTask.<RuntimeException>rethrow(thrown);
		}

		return response;
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	@Override
	protected final void handleFailure() {
		
		String message = error.getMessage();
		
		// String.valueOf keeps this log call working when the message is null.
		Log.d("SubscriptionAsyncTask", String.valueOf(message));
		
		final String suffix = CheckoutSession.getInstance().getString("ERROR_MESSAGE_SUFFIX");
		// A non-empty session suffix is appended after a space, so "Declined" and "Try again" give
		// "Declined Try again".
		if (!MoneyFormat.isEmpty(suffix)) {
			message += " " + suffix;
		}
		
		CheckoutFlow.getInstance().startPendingAction(message, fundSource, context);
	}
	
	@Override
	protected final void handleResult(Object object) {
		
		final KeyValueEntry result = (KeyValueEntry) object;
		
		CheckoutSession.getInstance().finishWithResult(result);
		
		// The PIN flag picks the dismiss code: 5 when it is set, 4 otherwise. The result is stored
		// in the session before the dialog closes.
		if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
			callback.dismissWithResult(5);
		} else {
			callback.dismissWithResult(4);
		}
	}
}
