/*
 * Listens to the fade-out and, until the shared count reaches the maximum, starts the fade-in,
 * keeping BlurPulseHighlight's pulse alternating.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.view.animation.Animation;

class FadeInRepeatListener implements Animation.AnimationListener {
    final BlurPulseHighlight owner;

    FadeInRepeatListener(BlurPulseHighlight owner) {
        this.owner = owner;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // Every finished animation adds one to the count, whichever direction it ran.
        this.owner.repeatCount++;
        if(this.owner.repeatCount < BlurPulseHighlight.maxRepeats) {
            this.owner.overlayView.startAnimation(this.owner.fadeIn);
        }

    }

    public void onAnimationRepeat(Animation animation) {
    }
}
