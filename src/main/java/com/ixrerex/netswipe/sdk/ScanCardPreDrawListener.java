/*
 * Sizes the camera preview surface to the preview's aspect ratio before drawing, then sizes and
 * centres the card overlay over it. A pre-draw pass that has to change the surface's layout params
 * cancels that frame and waits for the next pass. Once the size already matches, the listener
 * removes itself, sets the overlay params and posts a ScanCardLayoutTask to attach the card guide.
 * Nothing happens until the activity has a preview size and the container has nonzero width and
 * height.
 */
package com.ixrerex.netswipe.sdk;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ixrerex.netswipe.sdk.log.Logger;

class ScanCardPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final ScanCardActivity activity;

    ScanCardPreDrawListener(final ScanCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreDraw() {
        // No preview size yet: the frame is allowed to draw and a later pass tries again.
        if (activity.previewSize == null) {
            return true;
        }

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) activity.previewSurface.getLayoutParams();

        if (activity.previewContainer.getWidth() > 0 && activity.previewContainer.getHeight() > 0) {
            // Portrait Mode
            if (activity.orientationManager.isDisplayPortrait()) {
                // On a portrait display the preview's width and height are swapped, so height =
                // container width × preview width / preview height; a container 1080 wide with a
                // 1920×1080 preview gets 1080 × 1920 / 1080 = 1920.
                if (layoutParams.height != (int) ((float) activity.previewContainer.getWidth() * activity.previewSize.width / activity.previewSize.height)) {
                    // resize to fit container
                    layoutParams.height = (int) ((float) activity.previewContainer.getWidth() * activity.previewSize.width / activity.previewSize.height);
                    layoutParams.width = activity.previewContainer.getWidth();

                    // Half the overflow goes above and half below, in pixels like both sizes. A
                    // container 1600 high with a 1920 preview gives (1600-1920)/2 = -160.
                    if (layoutParams.height > activity.previewContainer.getHeight()) {
                        // use negative margins if the preview is taller than the container
                        int margin = (activity.previewContainer.getHeight() - layoutParams.height) / 2;
                        layoutParams.setMargins(0, margin, 0, margin);
                    }

                    activity.previewSurface.setLayoutParams(layoutParams);
                    Logger.debug("ScanCardActivity", "new layoutParams width=" + layoutParams.width + " height=" + layoutParams.height);
                    // Returning false cancels this draw, so the new size is laid out before the
                    // overlay is computed from it.
                    return false;
                }

                // Removed once the sizes match, so later frames do not recompute the overlay.
                activity.previewSurface.getViewTreeObserver().removeOnPreDrawListener(this);

                // Overlay margins are fractions of the surface width: 6.75% on each side, and
                // 13.8% of a 4:3 height (width × 0.75) above and below. For a surface 1080 wide:
                // side margin 72, 4:3 height 810, top margin 111, giving an overlay of 936 × 588.
                final int horizontalMargin = (int) (activity.previewSurface.getWidth() * 0.0675);
                final int verticalMargin = (int) (activity.previewSurface.getWidth() * 0.75f * 0.138);

                final int width = activity.previewSurface.getWidth() - horizontalMargin * 2;
                final int height = (int) (activity.previewSurface.getWidth() * 0.75f) - verticalMargin * 2;

                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                activity.cardOverlay.setLayoutParams(params);

                activity.handler.post(new ScanCardLayoutTask(this));
            } else { // Landscape mode
                // In landscape, a naturally portrait device fits the preview to the container
                // width with height = width × preview height / preview width; other devices fit it
                // to the container height with width = height × preview width / preview height.
                if (activity.orientationManager.getNaturalOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    if (layoutParams.height != (int) ((float) activity.previewContainer.getWidth() * activity.previewSize.height / activity.previewSize.width)) {
                        // resize to fit container
                        layoutParams.height = (int) ((float) activity.previewContainer.getWidth() * activity.previewSize.height / activity.previewSize.width);
                        layoutParams.width = activity.previewContainer.getWidth();
                        activity.previewSurface.setLayoutParams(layoutParams);

                        Logger.debug("ScanCardActivity", "new layoutParams width=" + layoutParams.width + " height=" + layoutParams.height);
                        return false;
                    }
                } else {
                    if (layoutParams.width != (int) ((float) activity.previewContainer.getHeight() * activity.previewSize.width / activity.previewSize.height)) {
                        // resize to fit container
                        layoutParams.width = (int) ((float) activity.previewContainer.getHeight() * activity.previewSize.width / activity.previewSize.height);
                        layoutParams.height = activity.previewContainer.getHeight();
                        activity.previewSurface.setLayoutParams(layoutParams);

                        Logger.debug("ScanCardActivity", "new layoutParams width=" + layoutParams.width + " height=" + layoutParams.height);
                        return false;
                    }

                }

                activity.previewSurface.getViewTreeObserver().removeOnPreDrawListener(this);

                // The landscape overlay mirrors the portrait one: the 4:3 width is height / 0.75,
                // trimmed by 6.75% of it on each side, and the height is trimmed by 13.8% top and
                // bottom. For a surface 1080 high: 4:3 width 1440, side margin 97, top margin 149,
                // giving 1246 × 782.
                final int verticalMargin = (int) (activity.previewSurface.getHeight() / 0.75f * 0.0675);
                final int horizontalMargin = (int) (activity.previewSurface.getHeight() * 0.138);

                final int width = (int) (activity.previewSurface.getHeight() / 0.75f) - verticalMargin * 2;
                final int height = activity.previewSurface.getHeight() - horizontalMargin * 2;

                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                activity.cardOverlay.setLayoutParams(params);

                activity.handler.post(new ScanCardLayoutTask(this));
            }
        }
        // Returning true lets the frame draw, including while the container has no size yet.
        return true;
    }
}
