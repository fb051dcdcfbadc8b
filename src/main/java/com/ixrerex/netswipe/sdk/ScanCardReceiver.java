/*
 * Handles local broadcasts sent to the scan screen. A finish request may mark images for cleaning,
 * then marks the stop as intended and closes the activity. A success request stops scanning and
 * shows a logo watermark for the reported card type, turned to the current angle in pseudo lock
 * mode. After two seconds it runs a ScanSuccessNotifier. Any other action is only logged.
 */
package com.ixrerex.netswipe.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.LockMode;
import com.ixrerex.netswipe.sdk.ui.DrawableResources;
import com.ixrerex.netswipe.sdk.util.ViewAnimator;
import com.ixrerex.netswipe.sdk.log.Logger;

class ScanCardReceiver extends BroadcastReceiver {

    final ScanCardActivity activity;

    ScanCardReceiver(final ScanCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.debug("ScanCardActivity", "received message: " + action);

        if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_FINISH_ACTIVITY")) {
            // Only a true extra sets the flag; a missing or false extra leaves any earlier value
            // unchanged.
            if (intent.getBooleanExtra("cleanImages", false)) {
                activity.cleanImages = true;
            }

            activity.activityStopIntended = true;
            activity.finish();
        } else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_START")) {

            activity.stopScanning(true);

            // get type
            final CreditCardType cardType = CreditCardType.valueOf(intent.getStringExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_TYPE"));

            // The card type was read from the intent extra with valueOf, which throws on a missing
            // or unknown name; the switch below maps it to a logo drawable.
            final int drawableId;
            switch (cardType) {
                case VISA:
                    drawableId = DrawableResources.VISA_LOGO;
                    break;
                case MASTER_CARD:
                    drawableId = DrawableResources.MASTER_CARD_LOGO;
                    break;
                case DISCOVER:
                    drawableId = DrawableResources.DISCOVER_LOGO;
                    break;
                case DINERS_CLUB:
                    drawableId = DrawableResources.DINERS_CLUB_LOGO;
                    break;
                case AMERICAN_EXPRESS:
                    drawableId = DrawableResources.AMERICAN_EXPRESS_LOGO;
                    break;
                case CHINA_UNIONPAY:
                    drawableId = DrawableResources.CHINA_UNIONPAY_LOGO;
                    break;
                case JCB:
                    drawableId = DrawableResources.JCB_LOGO;
                    break;
                // Any type without its own case falls back to the generic card logo.
                default:
                    drawableId = DrawableResources.GENERIC_CARD_LOGO;
                    break;
            }

            activity.watermark.setImageBitmap(DrawableResources.getBitmap(drawableId));

            if (activity.orientationManager.isLockMode(LockMode.PSEUDO)) {
                ViewAnimator.rotateViewImmediately(activity.watermark, activity.orientationManager.getOrientation().getAngle(), activity.orientationManager.getOrientation().getAngle());
            }

            activity.watermark.setVisibility(View.VISIBLE);

            // The notifier receives this receiver, through which it reaches the activity, and runs
            // 2000 ms later on the watermark's message queue.
            activity.watermark.postDelayed(new ScanSuccessNotifier(this), 2000);
        }
    }
}
