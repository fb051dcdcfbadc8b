/*
 * An ImageView that rotates its canvas by a set number of degrees about its centre before drawing.
 * Its bounds and layout are unchanged.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class RotatableImageView extends ImageView {

	private int angle = 0;
	
	public RotatableImageView(Context context) {
		super(context);
	}
	
	public void setAngle(int angle) {
		this.angle = angle;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.rotate(this.angle, this.getWidth() / 2.0f, this.getHeight() / 2.0f);
		super.onDraw(canvas);
	}
	
}
