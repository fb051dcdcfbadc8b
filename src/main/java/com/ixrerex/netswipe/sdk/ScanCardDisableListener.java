/*
 * On click, turns the scan screen's flash off through the activity's setFlashState.
 */
package com.ixrerex.netswipe.sdk;

import android.view.View;

class ScanCardDisableListener implements View.OnClickListener {

    private final ScanCardActivity activity;

    ScanCardDisableListener(final ScanCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.setFlashState(false);
    }
}
