/*
 * Turns a tap on the error card's done button into a local broadcast with the action
 * com.ixrerex.sdk.ACTION_ERROR_VIEW_DONE, sent through LocalBroadcastHelper for the stored
 * context.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

class ErrorDoneClickListener implements View.OnClickListener {
    final ErrorView owner;
    final Context context;

    ErrorDoneClickListener(ErrorView owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    public void onClick(View view) {
        Intent intent = new Intent("com.ixrerex.sdk.ACTION_ERROR_VIEW_DONE");
        LocalBroadcastHelper.getInstance(this.context).sendBroadcast(intent);
    }
}
