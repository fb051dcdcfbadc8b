package com.ixrerex.netswipe.sdk;

/**
 * Helper class to stop a pending pulse when a periodical thread is interrupted.
 *
 */
class InterruptCleanupRunnable implements Runnable {
	
	/**
	 * The periodic task
	 */
	final PeriodicScanThread owner;
	
	/**
	 * Constructor.
	 * @param thread The periodic task
	 */
	InterruptCleanupRunnable(final PeriodicScanThread thread){
		owner = thread;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The item and its highlight may be gone by the time this runs, hence both null checks.
		if (owner.activity.flashOnItem != null) {
			if (owner.activity.flashOnItem.getHighlight() != null) {
				owner.activity.flashOnItem.getHighlight().stopPulse();
			}
		}
	}
	
}
