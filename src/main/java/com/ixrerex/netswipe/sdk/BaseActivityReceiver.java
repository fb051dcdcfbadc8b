/*
 * Relays the two local broadcasts that BaseActivity registers for to the owning activity.
 * Finish-all marks images for recycling and the stop as intended before finishing, and an error
 * broadcast goes to handleError, with a default unknown-error string and retry allowed unless the
 * extra says otherwise.
 */
package com.ixrerex.netswipe.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrerex.netswipe.sdk.ui.NetswipeStrings;
import com.ixrerex.netswipe.sdk.log.Logger;

/**
 * Broadcast receiver for global events
 */
class BaseActivityReceiver extends BroadcastReceiver {

	final BaseActivity owner;
	
	BaseActivityReceiver(final BaseActivity activity){
		super();
		owner = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.ixrerex.sdk.ACTION_FINISH_ALL_ACTIVITIES")) {
			owner.cleanImages = true;
			// Setting this before finish() makes BaseActivity.onStop take the intended branch
			// instead of broadcasting ACTION_SDK_CANCELED.
			owner.activityStopIntended = true;
			owner.finish();
		} else if (action.equals("com.ixrerex.sdk.ACTION_SHOW_ERROR_VIEW")) {
			Logger.debug("BaseActivity", "received error");
			String errorMessage = intent.getStringExtra("com.ixrerex.sdk.DATA_ERROR_MESSAGE");
			boolean allowRetry = intent.getBooleanExtra("com.ixrerex.sdk.DATA_ERROR_RETRY_ALLOWED", true);
			if (errorMessage == null) {
				errorMessage = NetswipeStrings.getString(owner, "error_message_unknown");
			}
			owner.handleError(errorMessage, allowRetry);
		} 
	}
	
}
