/*
 * Listens to the fade-in and, until the shared count reaches the maximum, starts the fade-out,
 * keeping BlurPulseHighlight's pulse alternating.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.view.animation.Animation;

class FadeOutRepeatListener implements Animation.AnimationListener {
    final BlurPulseHighlight owner;

    FadeOutRepeatListener(BlurPulseHighlight owner) {
        this.owner = owner;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // The same counter is shared with the other listener, so together they bound the chain.
        this.owner.repeatCount++;
        if(this.owner.repeatCount < BlurPulseHighlight.maxRepeats) {
            this.owner.overlayView.startAnimation(this.owner.fadeOut);
        }

    }

    public void onAnimationRepeat(Animation animation) {
    }
}
