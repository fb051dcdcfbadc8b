/*
 * On click, turns the scan screen's flash on through the activity's setFlashState.
 */
package com.ixrerex.netswipe.sdk;

import android.view.View;

class ScanCardEnableListener implements View.OnClickListener {

    private final ScanCardActivity activity;

    ScanCardEnableListener(final ScanCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.setFlashState(true);
    }
}
