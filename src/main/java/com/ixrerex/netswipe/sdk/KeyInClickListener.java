package com.ixrerex.netswipe.sdk;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

/**
 * Handles a click on the key-in button.
 *
 */
class KeyInClickListener implements OnClickListener {
	
	/**
	 * The main activity
	 */
	final ScanCardActivity activity;
	
	/**
	 * Constructor.
	 * @param act The main activity
	 */
	KeyInClickListener(final ScanCardActivity act){
		activity = act;
	}

	@Override
	public void onClick(View view) {
		// The camera is released before the key-in broadcast. Clearing autoFocusSupported keeps
		// later frames from requesting autofocus.
		activity.releaseCamera();
		activity.autoFocusSupported = false;
		LocalBroadcastHelper.getInstance(activity).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED"));
	}
	
}
