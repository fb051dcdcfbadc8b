/*
 * Does one piece of work: it posts an OcrEngineStarter to the activity's handler.
 */
package com.ixrerex.netswipe.sdk;

/**
 * Background thread that hands the start of the camera and the OCR engine to the main thread of
 * the scan screen. Interrupted before it runs, it starts nothing.
 */
class ScanThread extends Thread {

	/**
	 * The main activity
	 */
	final ScanCardActivity activity;

	ScanThread(final ScanCardActivity act) {
		activity = act;
	}

	@Override
	public void run() {
		// The interrupt check is made once, and interrupting the thread after the post does not
		// withdraw the posted task.
		if (!isInterrupted()) {
			activity.handler.post(new OcrEngineStarter(this));
		}
	}
}
