/*
 * Runnable that hides the scan screen's bars by calling showBars(false).
 */
package com.ixrerex.netswipe.sdk;

class HideBarsTask implements Runnable {

    private final ScanCardActivity activity;

    HideBarsTask(final ScanCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showBars(false);
    }
}
