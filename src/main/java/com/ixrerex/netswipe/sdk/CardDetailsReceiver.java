/*
 * Applies ACTION_BACKOFFICE_UPDATE broadcasts to EnterCardDetailsActivity. Each one stores the
 * state and scan reference on the activity. It then copies and validates the scanned card data,
 * shows an error for unreadable or timed-out scans, or keeps waiting while the progress pie
 * advances.
 */
package com.ixrerex.netswipe.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.enums.BackofficeResult;
import com.ixrerex.netswipe.sdk.enums.InitStep;
import com.ixrerex.netswipe.sdk.log.Logger;

/**
 * Broadcast receiver for events related to card details
 */
class CardDetailsReceiver extends BroadcastReceiver {

	final EnterCardDetailsActivity activity;
	
	CardDetailsReceiver(final EnterCardDetailsActivity act){
		super();
		activity = act;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String receivedAction = intent.getAction();
		Logger.debug(EnterCardDetailsActivity.logTag, "received message: " + receivedAction);

		// handle backoffice update
		if (receivedAction.equals("com.ixrerex.sdk.ACTION_BACKOFFICE_UPDATE")) {
			int updatesSinceStart = intent.getIntExtra("com.ixrerex.sdk.DATA_BACKOFFICE_PROGRESS_COUNT", 0);

			// read the backoffice state
			activity.pendingState = (BackofficeResult) intent
					.getSerializableExtra("com.ixrerex.sdk.DATA_BACKOFFICE_STATE");

			Logger.debug(EnterCardDetailsActivity.logTag, "backoffice state: "
					+ activity.pendingState);

			// Netswipe-specific members
			NetswipeCardInformation cardInf = 
					intent.getParcelableExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION");
			activity.scanReference = intent.getStringExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE");

			// act accordingly to backoffice state
			if (activity.pendingState == BackofficeResult.OK
					&& activity.cardInformation != null) {
				// copy the card information
				activity.progressPieButton.startFill();
				// Runs only for OK with cardInformation set; OK without it falls to the waiting
				// branch. The number goes into a new StringBuilder.
				activity.cardInformation.setCardNumber(new StringBuilder().append(
						cardInf.getCardNumber()));

				if (activity.expiryDateProvided) {
					// copy the expiry date
					char[] expMonth = new char[
					                           cardInf.getExpiryDateMonth().length];
					// Fresh arrays sized like the source keep the activity's expiry separate from
					// cardInf, which is cleared below.
					System.arraycopy(
							cardInf.getExpiryDateMonth(), 
							0, 
							expMonth, 
							0, 
							expMonth.length);
					activity.cardInformation.setExpiryDateMonth(expMonth);
					char[] expYear = new char[
					                          cardInf.getExpiryDateYear().length];
					System.arraycopy(
							cardInf.getExpiryDateYear(), 
							0, 
							expYear, 
							0, 
							expYear.length);
					activity.cardInformation.setExpiryDateYear(expYear);
				}

				// Invalid fields mark the OCR call finished and swap the pie for the submit
				// button.
				if (activity.validateFields()) {
					activity.progressPieButton.setListener(activity);
				} else {
					activity.remoteState = InitStep.INITIATE_OCR_SCAN_CALL_FINISHED;
					activity.progressPieButton.setVisibility(View.GONE);
					activity.submitButton.setVisibility(View.VISIBLE);
				}
			} else if (activity.pendingState == BackofficeResult.NOT_READABLE 
					|| activity.pendingState == BackofficeResult.TIMEOUT) {
				// stop waiting and show the error
				if (activity.progressPieButton.getVisibility() == View.VISIBLE) {
					// Only a still-visible pie triggers the error, so after the submit button has
					// replaced it a late failure changes nothing.
					activity.showError(null, true);
				}
			} else {
				// keep waiting
				activity.showScanPending();
				// Float math: 3 updates gives 50, 1 gives about 16.7; seven or more exceed 100.
				activity.progressPieButton.setPercentage(100f * updatesSinceStart / 6);	
			}
			cardInf.clear();
		}
	}
	
}
