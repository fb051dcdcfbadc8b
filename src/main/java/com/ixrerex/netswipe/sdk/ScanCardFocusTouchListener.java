package com.ixrerex.netswipe.sdk;

import android.view.MotionEvent;
import android.view.View;

class ScanCardFocusTouchListener implements View.OnTouchListener {

    private final ScanCardActivity activity;

    ScanCardFocusTouchListener(final ScanCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Focuses only on finger lift, with an open camera, while not focusing, and when autofocus
        // is supported.
        if (event.getAction() == MotionEvent.ACTION_UP && ScanCardActivity.camera != null && !activity.isFocusing && activity.autoFocusSupported) {
            ScanCardActivity.camera.autoFocus(activity.autoFocusCallback);
        }

        // consume any event
        return true;
    }
}
