/*
 * Runs a subscription check or cancel request behind the progress dialog and ends the hosting
 * activity with the outcome. On success the session subscription goes into a result intent and may
 * be broadcast to CALLBACK_ACTION; the session is then cleared and the activity finishes. On
 * failure an error naming the operation is shown, and FORCE_EXIT is set so InitTask stays silent.
 * onPostExecute dismisses the dialog itself and picks one of these two paths by whether error is
 * null.
 */
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.ServerTask;
import com.elnerio.android.lib.model.ZooZSubscription;
import com.elnerio.android.lib.request.ServerRequest;

/**
 * Used for subscription management operations (check or cancel).
 *
 */

final class SubscriptionTask extends ServerTask {
	
	/**
	 * Selects the operation word in failure messages: 0 for check, 1 for cancel; any other value
	 * leaves the message null.
	 */
	private int mode;

	final CheckoutActivity activity;
	
	/**
	 * Instantiates a new SubscriptionTask task.
	 * 
	 * @param activity
	 *            the activity
	 * @param context
	 *            the context
	 * @param mode
	 *            0 for check, 1 for cancel
	 */
	protected SubscriptionTask(CheckoutActivity activity, Context context, int mode) {
		super (context);
		this.activity = activity;
		this.mode = mode;
	}	
		
	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.cardsupport.ServerTask#onPreExecute()
	 */
	@Override
	protected final void onPreExecute() {						
		progressDialog.show();
	}
	
	/**
	 * Finish after subscription.
	 */
	private void finishWithSubscription() {
		// The subscription is read before clear() below, because clearing the session would
		// otherwise lose it.
		ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();
		Intent ret = new Intent();
		ret.putExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION", subscription);
		
		// The broadcast goes out only when the caller registered a callback action; the activity
		// result is set in every case.
		if (CheckoutSession.getInstance().getString("CALLBACK_ACTION") !=null) {
			ret.setAction(CheckoutSession.getInstance().getString("CALLBACK_ACTION"));
			activity.sendBroadcast(ret);
		}
		
		activity.setResult(Activity.RESULT_OK, ret);
		CheckoutSession.getInstance().clear();
		activity.finish();		
	}
	
	private void reportFailure() {
		String msg = null;
			switch (mode) {
			case 0:
				// The message is the localized failure text, then the operation word, then the
				// error's message; for mode 1 it reads as that text followed by " cancel " and the
				// error message.
				msg = ResourceLoader.getString(R.string.fail_subscription_operation) + " check " + error.getMessage();
				break;
			case 1:
				msg = ResourceLoader.getString(R.string.fail_subscription_operation) + " cancel " + error.getMessage();
				break;
			default :
				break;
			}
			// Marks the session so that InitTask's failure handling shows no second error.
			CheckoutSession.getInstance().put("FORCE_EXIT", Boolean.valueOf(true));
			
			activity.showError(msg);
	}
	
	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.cardsupport.ServerTask#handleFailure()
	 */
	@Override
	protected final void handleFailure() {			
		reportFailure();
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.cardsupport.ServerTask#handleResult(java.lang.Object)
	 */
	@Override
	protected final void handleResult(Object result) {
		finishWithSubscription();
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.cardsupport.ServerTask#runInBackground(java.lang.Object[])
	 */
	@Override
	protected final Object runInBackground(Object... request) {
		// The request must return a Boolean here or the cast fails.
		return (Boolean) ((ServerRequest) request[0]).execute();
	}

	@Override
	protected final void onPostExecute(Object result) {
		if (progressDialog.isShowing()) {
			// Exceptions from dismiss are swallowed so the outcome below is still handled.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				//ignore
			}
		}
		
		if (error == null) {
			finishWithSubscription();
		} else {
			reportFailure();
		}
	}
}
