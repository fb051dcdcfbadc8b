package com.ixrerex.netswipe.sdk;

import android.view.View;

/**
 * Enables a disabled UI control.
 *
 */
class ViewEnableRunnable implements Runnable {
	
	/**
	 * corresponding view item.
	 */
	final View view;
	
	/**
	 * The click listener
	 */
	final CameraSwitchListener owner;
	
	/**
	 * Constructor.
	 * @param listener The click listener
	 * @param vw The view to enable.
	 */
	ViewEnableRunnable(final CameraSwitchListener listener, final View vw){
		owner = listener;
		view = vw;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Runs after the click handler returns, whether or not the switch succeeded.
		view.setEnabled(true);
	}
	
}
