/*
 * On click, sends a local broadcast that the error view is done; it does not finish or change the
 * activity itself.
 */
package com.ixrerex.netswipe.sdk;

import android.content.Intent;
import android.view.View;

import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

class ErrorViewDoneListener implements View.OnClickListener {

    private final EnterCardDetailsActivity activity;

    ErrorViewDoneListener(final EnterCardDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        LocalBroadcastHelper.getInstance(activity).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_ERROR_VIEW_DONE"));
    }
}
