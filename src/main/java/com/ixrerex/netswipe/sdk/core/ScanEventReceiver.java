/*
 * Handles the local broadcasts that the controller registers for when scanning starts, and moves
 * the controller through the scan flow. It sets scanState, swaps the stored card image, starts the
 * OCR request and stops location updates. It also counts retries and picks the screen or final
 * broadcast for each step. It reads and writes the controller's package-private fields directly,
 * so it shares all of that state.
 */
package com.ixrerex.netswipe.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrerex.netswipe.sdk.enums.EntryMode;
import com.ixrerex.netswipe.sdk.enums.InitStep;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

import java.util.Arrays;

// A broadcast receiver to track scanning events and open the ScanCardActivity
// package private
class ScanEventReceiver extends BroadcastReceiver {

	final NetswipeScanSDKController scanController;

	ScanEventReceiver(NetswipeScanSDKController scanController) {
		this.scanController = scanController;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_STARTED")) {
			// The constructor already starts a login. Only a later start, such as one after a
			// rescan, logs in again.
			if (scanController.scanState != EntryMode.NOT_STARTED) {
				scanController.remoteManager.startLoginTask();
			}
			scanController.scanState = EntryMode.SCANNING;
		}
		else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_CARD_DETECTED")) {
			// The previous image bytes are zeroed before the reference is dropped, so the old card
			// image does not stay in memory.
			if (scanController.cardImageData != null) {
				Arrays.fill(scanController.cardImageData,(byte)0);
			}
			scanController.cardImageData = null;
			scanController.cardImageData = intent.getByteArrayExtra("com.ixrerex.sdk.DATA_SCANNING_CARD_DETECTED");

			// Example: width 1280 and height 720 give "1280x720". Missing extras give "0x0".
			String cameraResolution = intent.getIntExtra("com.ixrerex.sdk.DATA_SCANNING_CARD_WIDTH", 0) + "x" + intent.getIntExtra("com.ixrerex.sdk.DATA_SCANNING_CARD_HEIGHT", 0);
			scanController.remoteManager.startOcrScanTask(scanController.cardImageData, scanController.lastLocation,
					scanController.scanSessionId, scanController.expiryInputEnabled, scanController.supportedCardTypes,
					scanController.merchantReportingCriteria, intent.getStringExtra("com.ixrerex.sdk.DATA_SCANNING_CAMERA_POSITION"),
					intent.getStringExtra("com.ixrerex.sdk.DATA_SCANNING_ORIENTATION_MODE"), cameraResolution,
					intent.getStringExtra("com.ixrerex.sdk.DATA_SCANNING_FLASH_MODE"));

			// The last location has already been passed with the OCR request, so further fixes are
			// not needed.
			scanController.stopLocationUpdates();
		}
		else if (action.equals("com.ixrerex.sdk.ACTION_ENTER_CARD_RESCAN")) {
            scanController.launchScanScreen();
		}
		else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED")) {
			// Manual entry stops the remote work and location updates. It then opens the details
			// screen with empty card information, an empty reference and no expiry date.
			scanController.remoteManager.stop();
			scanController.stopLocationUpdates();
			scanController.scanState = EntryMode.ENTER_CARD_DETAILS_MANUALLY;
			scanController.launchEnterCardDetails(new NetswipeCardInformation(scanController.supportedCardTypes), "", false);
		}
		else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_FINISHED")) {
			scanController.scanState = EntryMode.ENTER_CARD_DETAILS_SCANNED;
			// The details screen opens when CVC input is on, custom fields exist, or OCR is still
			// polling. If OCR has already finished, the result goes out directly. Otherwise
			// nothing is sent here.
			if (scanController.cvcInputEnabled || scanController.customFields.size() > 0 || scanController.remoteManager.getCurrentState() == InitStep.INITIATE_OCR_SCAN_CALL_PENDING_AND_POLLING) {
                scanController.launchEnterCardDetails(scanController.cardInformation, scanController.scanReference, scanController.expiryDateProvided);
			}
			else if (scanController.remoteManager.getCurrentState() == InitStep.INITIATE_OCR_SCAN_CALL_FINISHED) {
                scanController.broadcastEnterCardDetailsFinished(scanController.cardInformation, scanController.scanReference);
			}
		}
		else if(action.equals("com.ixrerex.sdk.ACTION_ERROR_VIEW_DONE")) {
            // Every SDK screen closes first. Then the caller gets the card result if uncleared
            // card information exists, or a cancel.
            LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_FINISH_ALL_ACTIVITIES"));
			if (scanController.cardInformation != null && !scanController.cardInformation.isCleared()) {
				Intent finishedIntent = new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
				finishedIntent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", scanController.cardInformation);
				finishedIntent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE", scanController.scanReference);
				LocalBroadcastHelper.getInstance(context).sendBroadcast(finishedIntent);
			}
			else {
                LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SDK_CANCELED"));
			}
		}
		else if(action.equals("com.ixrerex.sdk.ACTION_INCREASE_RETRY_COUNT")) {
            // The controller compares retryCount with maxRetries. Example: with maxRetries 3, a
            // retry is offered at counts 1 and 2 but not at 3, and -1 means no limit.
            scanController.retryCount++;
		}
	}
}
