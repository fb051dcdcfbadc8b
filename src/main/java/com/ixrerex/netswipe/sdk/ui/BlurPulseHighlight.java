/*
 * Draws a blurred, colored glow from a bitmap's alpha shape and pulses it on an overlay view. The
 * constructor copies the source into the target image view and links two 350 ms alpha animations.
 * The fade-in's listener starts the fade-out, and the fade-out's listener starts the fade-in. Both
 * listeners count ends in the shared repeatCount, so the chain stops after maxRepeats runs. Call
 * showColored before startPulse to give the overlay its glow bitmap.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class BlurPulseHighlight {
    private Bitmap source;
    private ImageView target;
    RotatableImageView overlayView;
    private Paint paint;
    AlphaAnimation fadeIn;
    AlphaAnimation fadeOut;
    /**
     * With padding 0 the offset is 0 too, so the copy and the glow bitmap are the source's size
     * and drawn at its origin.
     */
    private int padding = 0;
    private int offset = this.padding / 2;
    int repeatCount = 0;
    private int blurRadius = 24;
    static int maxRepeats = 10;

    public BlurPulseHighlight(Bitmap source, ImageView target, RotatableImageView overlayView, float density) {
        this.source = source;
        this.target = target;
        this.overlayView = overlayView;
        this.paint = new Paint();
        // SOLID keeps the shape opaque inside and blurs only outward. For example, density 2 gives
        // a radius of 24 * 2 + 0.5 = 48.5 px.
        this.paint.setMaskFilter(new BlurMaskFilter((float)this.blurRadius * density + 0.5F, BlurMaskFilter.Blur.SOLID));
        Bitmap bitmap = Bitmap.createBitmap(this.source.getWidth() + this.padding, this.source.getHeight() + this.padding, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(this.source, (float)this.offset, (float)this.offset, null);
        this.target.setImageBitmap(bitmap);
        this.fadeIn = new AlphaAnimation(0.0F, 1.0F);
        this.fadeOut = new AlphaAnimation(1.0F, 0.0F);
        this.fadeIn.setDuration(350L);
        this.fadeOut.setDuration(350L);
        this.fadeIn.setAnimationListener(new FadeOutRepeatListener(this));
        this.fadeOut.setAnimationListener(new FadeInRepeatListener(this));
    }

    /**
     * Setting repeatCount to maxRepeats first means a listener that still gets an end callback
     * does not start another animation.
     */
    public void stopPulse() {
        this.repeatCount = maxRepeats;
        this.fadeIn.cancel();
        this.fadeOut.cancel();
        this.overlayView.clearAnimation();
        this.overlayView.setImageBitmap(null);
    }

    public void showColored(int color) {
        this.paint.setColor(color);
        Bitmap bitmap;
        (bitmap = Bitmap.createBitmap(this.source.getWidth() + this.padding, this.source.getHeight() + this.padding, Bitmap.Config.ARGB_8888)).eraseColor(0);
        // extractAlpha keeps only the source's shape, so the paint's color and blur decide what
        // the glow looks like.
        new Canvas(bitmap).drawBitmap(this.source.extractAlpha(), (float)this.offset, (float)this.offset, this.paint);
        this.overlayView.setImageBitmap(bitmap);
        this.overlayView.setVisibility(View.INVISIBLE);
    }

    /**
     * From 0, the chain runs ten animations before the count reaches maxRepeats: five fade-ins
     * alternating with five fade-outs.
     */
    public void startPulse() {
        this.repeatCount = 0;
        this.overlayView.startAnimation(this.fadeIn);
    }
}
