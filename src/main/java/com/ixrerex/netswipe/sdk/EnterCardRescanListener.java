/*
 * On click, sends two local broadcasts, first a retry count increase and then a rescan request. It
 * then marks the stop as intended and closes the details screen.
 */
package com.ixrerex.netswipe.sdk;

import android.content.Intent;
import android.view.View;

import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

class EnterCardRescanListener implements View.OnClickListener {

    private final EnterCardDetailsActivity activity;

    EnterCardRescanListener(final EnterCardDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        LocalBroadcastHelper.getInstance(activity).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_INCREASE_RETRY_COUNT"));
        LocalBroadcastHelper.getInstance(activity).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_RESCAN"));
        activity.activityStopIntended = true;
        activity.finish();
    }
}
