/*
 * Toggles the scan screen's system bars on each touch, tracking the shown state locally and
 * returning false so the touch is not consumed and other listeners still receive it.
 */
package com.ixrerex.netswipe.sdk;

import android.view.MotionEvent;
import android.view.View;

class BarsToggleTouchListener implements View.OnTouchListener {

    private final ScanCardActivity activity;

    /**
     * Local record of the bar state; it starts false, so the first touch that qualifies shows the
     * bars.
     */
    private boolean barsShown;

    BarsToggleTouchListener(final ScanCardActivity activity) {
        this.activity = activity;
        barsShown = false;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (activity.orientationManager.hasSystemBars()) {
            barsShown = !barsShown;
            activity.showBars(barsShown);
        }

        // allow event propagation
        return false;
    }
}
