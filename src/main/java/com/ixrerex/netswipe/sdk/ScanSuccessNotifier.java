package com.ixrerex.netswipe.sdk;

import android.content.Intent;

import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

/**
 * Broadcasts that the scan success indication has finished.
 *
 */
class ScanSuccessNotifier implements Runnable {
	
	/**
	 * The scanCardReceiver
	 */
	final ScanCardReceiver owner;
	
	/**
	 * Constructor.
	 * @param rec The scanCardReceiver
	 */
	ScanSuccessNotifier(final ScanCardReceiver rec){
		owner = rec;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Uses the context reached through the receiver's activity to announce that the success
		// indication is done.
		LocalBroadcastHelper.getInstance(owner.activity).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_FINISHED"));
	}
	
}
