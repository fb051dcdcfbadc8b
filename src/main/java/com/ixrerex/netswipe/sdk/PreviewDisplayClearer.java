package com.ixrerex.netswipe.sdk;

import java.io.IOException;

/**
 * Helper class to clear the preview display.
 *
 */
class PreviewDisplayClearer implements Runnable {
	
	/**
	 * The preview callback listener.
	 */
	final ScanPreviewCallback owner;
	
	/**
	 * Constructor.
	 * @param listener The preview callback listener
	 */
	PreviewDisplayClearer(final ScanPreviewCallback listener){
		owner = listener;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			// Runs on the handler's thread after the preview has been stopped. An IOException is
			// ignored.
			ScanCardActivity.camera.setPreviewDisplay(null);
		} catch (IOException e) {
		}
	}
	
}
