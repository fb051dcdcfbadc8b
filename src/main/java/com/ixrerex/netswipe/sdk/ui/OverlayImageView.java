/*
 * Holds a bitmap and a matrix and draws the bitmap through that matrix in onDraw. With no bitmap
 * set, it falls back to the SurfaceView's normal drawing.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.SurfaceView;

public class OverlayImageView extends SurfaceView {
    Matrix overlayMatrix;
    Bitmap overlayBitmap;

    public OverlayImageView(Context context) {
        super(context);
    }

    public void setOverlay(Bitmap bitmap, Matrix matrix) {
        this.overlayBitmap = bitmap;
        this.overlayMatrix = matrix;
        // invalidate asks for a redraw so the new overlay, or its removal, is drawn.
        this.invalidate();
    }

    public void clearOverlay() {
        this.overlayBitmap = null;
        this.overlayMatrix = null;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(this.overlayBitmap != null) {
            canvas.drawBitmap(this.overlayBitmap, this.overlayMatrix, null);
        } else {
            super.onDraw(canvas);
        }

    }
}
