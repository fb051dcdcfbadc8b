package com.ixrerex.netswipe.sdk;

import android.view.View;
import android.view.View.OnClickListener;

import com.ixrerex.netswipe.sdk.enums.EntryMode;

/**
 * Handles event if a manual entry of card info is requested by the user.
 *
 */
class ManualEntryClickListener implements OnClickListener {
	
	/**
	 * The main activity
	 */
	final EnterCardDetailsActivity activity;
	
	/**
	 * Constructor.
	 * @param act The main activity
	 */
	ManualEntryClickListener(final EnterCardDetailsActivity act){
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.scanStep = EntryMode.ENTER_CARD_DETAILS_MANUALLY;
		// Clearing this keeps a later OK update from writing an expiry date into the manual form.
		activity.expiryDateProvided = false;
		activity.showManualEntry();
		// Revalidates once the manual entry view is shown.
		activity.validateFields();
	}
	
}
