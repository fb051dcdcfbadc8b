/*
 * On click, broadcasts a retry count increase and then restarts the scan activity, so the count is
 * raised before the restart.
 */
package com.ixrerex.netswipe.sdk;

import android.content.Intent;
import android.view.View;

import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

class ScanCardRetryListener implements View.OnClickListener {

    private final ScanCardActivity activity;

    ScanCardRetryListener(final ScanCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        LocalBroadcastHelper.getInstance(activity).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_INCREASE_RETRY_COUNT"));
        activity.restartActivity();
    }
}
