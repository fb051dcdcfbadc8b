package com.ixrerex.netswipe.sdk;

/**
 * Runnable for a single tick to trigger a blur pulse.
 *
 */
class ScanTickRunnable implements Runnable {
	
	/**
	 * The thread
	 */
	final PeriodicScanThread owner;
	
	/**
	 * Constructor.
	 * @param thread The thread
	 */
	ScanTickRunnable(final PeriodicScanThread thread){
		owner = thread;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Pulses only while the flash item is enabled. The highlight is kept so setPaused can stop it.
		if (owner.activity.flashOnItem.isEnabled()) {
			owner.highlight = owner.activity.flashOnItem.getHighlight();
			if(owner.highlight != null) {
				owner.highlight.startPulse();
			}
		}
	}
	
}
