package com.ixrerex.netswipe.sdk;

import com.ixrerex.netswipe.sdk.ui.BlurPulseHighlight;

/**
 * Helper class for a thread controlling the "blur pulse" during the scanning process.
 *
 */
class PeriodicScanThread extends Thread {
	
	/**
	 * Pause indicator.
	 */
	private boolean paused = false;
	
	/**
	 * The currently pulsing highlight
	 */
	BlurPulseHighlight highlight = null;
	
	/**
	 * The main activity
	 */
	final ScanCardActivity activity;
	
	/**
	 * Constructor.
	 * @param act The main activity
	 */
	PeriodicScanThread(final ScanCardActivity act){
		super();
		activity = act;
	}
	
	/**
	 * Pause or unpause the thread.
	 * @param value The pause state to set.
	 */
	public void setPaused(boolean value) {
		// Pausing stops the running pulse at once. Unpausing restarts nothing; the next tick does.
		paused = value;
		if (value && highlight != null) {
			highlight.stopPulse();
		}
	}

	@Override
	public void run() {
		try {
			// First tick after 3 s, then every 8 s. A tick is skipped while the camera is not
			// ready or the thread is paused.
			Thread.sleep(3000);
			while (!this.isInterrupted()) {
				if (activity.isCameraReady && !paused) {
					activity.handler.post(new ScanTickRunnable(this));
				}
				Thread.sleep(8000);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the loop, and any running pulse is stopped on the handler's
			// thread.
			activity.handler.post(new InterruptCleanupRunnable(this));
		}
	}
	
}
