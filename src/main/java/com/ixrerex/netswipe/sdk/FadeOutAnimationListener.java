/*
 * Applies a stored visibility value to a view when an animation ends, so the view's final state is
 * set only after the fade finishes; start and repeat events are ignored.
 */
package com.ixrerex.netswipe.sdk;

import android.view.View;
import android.view.animation.Animation;

class FadeOutAnimationListener implements Animation.AnimationListener {

    private final ScanCardActivity activity;

    private final View view;

    private final int visibility;

    FadeOutAnimationListener(final ScanCardActivity activity, final View view, final int visibility) {
        this.activity = activity;
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        view.setVisibility(visibility);
    }
}
