/*
 * On click, broadcasts the entered card information and the scan reference locally as a finished
 * event, then closes the details screen. The cleanImages and activityStopIntended flags are set
 * before finish, so the activity's stop handling sees them.
 */
package com.ixrerex.netswipe.sdk;

import android.content.Intent;
import android.view.View;

import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

class EnterCardDoneListener implements View.OnClickListener {

    private final EnterCardDetailsActivity activity;

    EnterCardDoneListener(final EnterCardDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final Intent cardInformationIntent = new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
        cardInformationIntent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", activity.cardInformation);
        cardInformationIntent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE", activity.scanReference);
        LocalBroadcastHelper.getInstance(activity).sendBroadcast(cardInformationIntent);

        activity.cleanImages = true;
        activity.activityStopIntended = true;
        activity.finish();
    }
}
