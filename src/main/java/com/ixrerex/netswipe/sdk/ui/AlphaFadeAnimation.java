/*
 * Fades a DimOverlayView by pushing an interpolated alpha into setAlphaValue on each frame, for
 * the duration held in DimOverlayView.animationDuration.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the holder's alpha through setAlphaValue on every frame; it never changes the
 * transformation matrix or the bounds.
 */
class AlphaFadeAnimation extends Animation {
    final DimOverlayView holder;
    private float startAlpha;
    private float endAlpha;

    public AlphaFadeAnimation(DimOverlayView holder, float startAlpha, float endAlpha) {
        this.holder = holder;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        this.setDuration(DimOverlayView.animationDuration);
    }

    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The alpha is linear between the two ends before any interpolator is applied. For
        // example, start 0 and end 0.6 at interpolatedTime 0.5 gives 0.3. Reporting no matrix or
        // bounds change lets the framework skip that work.
        this.holder.setAlphaValue(this.startAlpha + (this.endAlpha - this.startAlpha) * interpolatedTime);
    }

    public boolean willChangeTransformationMatrix() {
        return false;
    }

    public boolean willChangeBounds() {
        return false;
    }
}
