package com.ixrerex.netswipe.sdk;

import com.ixrerex.netswipe.sdk.ocr.OcrClient;

/**
 * Helper class to reopen the camera and create an OCR engine.
 *
 */
class OcrEngineStarter implements Runnable {
	
	/**
	 * The scan thread
	 */
	final ScanThread owner;
	
	/**
	 * Constructor.
	 * @param thread The scan thread
	 */
	OcrEngineStarter(final ScanThread thread){
		owner = thread;
	}
	
	@Override
	public void run() {
		// The camera is reopened before the engine is built. The new engine replaces any earlier
		// one.
		owner.activity.releaseCamera();
		owner.activity.openCamera();
		owner.activity.ocrEngine = new OcrClient(owner.activity);
	}
	
}
