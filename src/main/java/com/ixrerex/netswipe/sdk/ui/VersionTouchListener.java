/*
 * Shows a toast with the SDK and OCR version strings when a touch on the panel is held for longer
 * than five seconds.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

class VersionTouchListener implements View.OnTouchListener {
    final ActionPanel panel;
    private long touchDownTime;
    final RelativeLayout layout;

    VersionTouchListener(ActionPanel panel, RelativeLayout layout) {
        this.panel = panel;
        this.layout = layout;
        this.touchDownTime = 0L;
    }

    // Holding longer than five seconds shows the SDK and OCR versions.
    public boolean onTouch(View view, MotionEvent event) {
        // Other actions leave the stored time as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchDownTime = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // For example, a hold of 5200 ms shows the toast, and 5000 ms exactly does not.
            if (System.currentTimeMillis() - this.touchDownTime > 5000L) {
                Toast.makeText(this.layout.getContext(), "SDK: " + "1.7.0" + ", OCR: " + "1.11.0", Toast.LENGTH_LONG).show();
                return true;
            }
        }

        // Unconsumed events still reach the view's other handlers.
        return false;
    }
}
