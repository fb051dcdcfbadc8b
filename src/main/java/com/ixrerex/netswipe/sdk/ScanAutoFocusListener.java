package com.ixrerex.netswipe.sdk;

import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;

import com.ixrerex.netswipe.sdk.log.Logger;

/**
 * Go back to analysis mode when autoFocus is done.
 *
 */
class ScanAutoFocusListener implements AutoFocusCallback{
	
	/**
	 * The main activity
	 */
	final ScanCardActivity activity;
	
	/**
	 * Constructor.
	 * @param act The main activity
	 */
	ScanAutoFocusListener(final ScanCardActivity act){
		activity = act;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Logger.debug("ScanCardActivity", "autoFocus done");
		// Clearing isFocusing lets frames be recognized again. lastFocusTime starts the 1000 ms
		// wait before the next autofocus.
		activity.isFocusing = false;
		activity.lastFocusTime = System.currentTimeMillis();
		// Requests the next preview buffer, as the frame paths in the preview callback do.
		activity.previewBuffer = activity.obtainPreviewBuffer(activity.previewBuffer, activity.previewSize, ScanCardActivity.camera);
	}
	
}
