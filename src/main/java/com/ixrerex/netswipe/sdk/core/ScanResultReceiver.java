/*
 * Turns the SDK's local broadcasts into calls on the callback held by NetswipeScanSDK, whose
 * openNetswipeScanner registers this receiver for the three actions compared below. A
 * scan-reference broadcast only reports the attempt, while a cancel or finish reports and then
 * ends the session by unregistering the receiver and stopping the controller's scan.
 */
package com.ixrerex.netswipe.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrerex.netswipe.sdk.enums.NetswipeCancelType;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

class ScanResultReceiver extends BroadcastReceiver {
	
	final NetswipeScanSDK scanSdk;
	
	ScanResultReceiver(NetswipeScanSDK scanSdk) {
		this.scanSdk = scanSdk;
	}
	
	@Override
	public void onReceive(Context context, Intent data) {

		final String action = data.getAction();
		
		final boolean attemptReceived = action.equals("com.ixrerex.sdk.ACTION_NEW_SCAN_REFERENCE_RECEIVED");
		final boolean sdkCanceled = action.equals("com.ixrerex.sdk.ACTION_SDK_CANCELED");
		final boolean detailsFinished = action.equals("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
		
		// With a null callback no branch matches, so even a scan-attempt broadcast falls through
		// and ends the session.
		if (attemptReceived && scanSdk.callback != null) {
			scanSdk.callback.netswipeScanAttempt(data.getStringExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE"));
			// a scan attempt keeps the receiver registered and the scan running
			return;
		} else if (sdkCanceled && scanSdk.callback != null) {
			// A missing cancel-type extra defaults to true, so USER is reported unless the sender
			// sets it to false.
			scanSdk.callback.netswipeScannerDidCancel(data.getBooleanExtra("com.ixrerex.sdk.DATA_CANCEL_TYPE_USER", true) ? NetswipeCancelType.USER : NetswipeCancelType.OS);
		}
		else if (detailsFinished && scanSdk.callback != null) {
			scanSdk.callback.netswipeScannerDidFinishWithCardInfo(
					data.getParcelableExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION"),
					data.getStringExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE"));
		}
		
		LocalBroadcastHelper.getInstance(scanSdk.rootActivity)
			.unregisterReceiver(scanSdk.resultReceiver);
		scanSdk.scanController.stopScanning();
	}
}
