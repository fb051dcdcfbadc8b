package com.ixrerex.netswipe.sdk.ui;

class PieFinishRunnable implements Runnable {
	final PieTimer owner;

	PieFinishRunnable(PieTimer pieTimer) {
		owner = pieTimer;
	}
	
	@Override
	public void run() {
		// Tells the listener of the timer's owner that the pie progress has finished.
		owner.owner.listener.progressPieButtonFinished();
	}
}
