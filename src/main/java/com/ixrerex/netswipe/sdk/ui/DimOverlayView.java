/*
 * Dims the whole view except a hole over an anchor view, drawing four black rectangles around it
 * with a translucent paint. attach must be called before anything is drawn. The alpha can be set
 * directly or faded with AlphaFadeAnimation, which starts from the current alphaValue.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DimOverlayView extends View {

	/**
	 * Pixel insets that make the undimmed hole smaller than the anchor on each side.
	 */
	private static int horizontalMargin = 11, verticalMargin = 10;
	static int animationDuration = 1000;
	private float alphaValue;
	private AlphaFadeAnimation animation;
	private Paint dimPaint;
	private RectF topRect, leftRect, rightRect, bottomRect; 
	private View anchor;
	
	private void init() {
		dim();
	}
	
	public void attach(View anchor, float density) {
		this.anchor = anchor;
		topRect = new RectF(); leftRect = new RectF(); rightRect = new RectF(); bottomRect = new RectF();
		invalidate();
	}
	
	public void setAlphaValue(float alpha) {
		applyAlpha(alpha, false);
	}
	
	public void applyAlpha(float alpha, boolean animate) {
		if (animate) {
			animation = new AlphaFadeAnimation(this, alphaValue, alpha);
			startAnimation(animation);
		} else setAlphaInternal(alpha);
	}
	
	public void dim() {
		if (animation != null) animation.cancel();
		// 0.25 gives a paint alpha of (int)(0.25 * 255) = 63.
		setAlphaValue(0.25f);
	}
	
	private void setAlphaInternal(float alpha) {
		alphaValue = alpha;
		dimPaint = new Paint();
		dimPaint.setARGB((int)(alpha * 255), 0, 0, 0);
		invalidate();
	}
	
	public DimOverlayView(Context c) {
		super(c);
		init();
	}
	
	protected void onDraw(Canvas c) {
		
		// The rectangles exist only after attach, so nothing is drawn before it.
		if (topRect == null || leftRect == null || rightRect == null || bottomRect == null) return;
		
		// the four rectangles surround the anchor, leaving it undimmed
		if (topRect.isEmpty() && leftRect.isEmpty() && rightRect.isEmpty() && bottomRect.isEmpty()) {
			int width = c.getWidth(), height = c.getHeight();
			
			int holeLeft = anchor.getLeft() + horizontalMargin, holeTop = anchor.getTop() + verticalMargin;
			int holeWidth = anchor.getWidth() - 2 * horizontalMargin, holeHeight = anchor.getHeight() - 2 * verticalMargin;
			int holeRight = holeLeft + holeWidth, holeBottom = holeTop + holeHeight;
			
			topRect.set(0, 0, width, holeTop);
			leftRect.set(0, holeTop, holeLeft, holeBottom);
			rightRect.set(holeRight, holeTop, width, holeBottom);
			bottomRect.set(0, holeBottom, width, height);
		}
		
		c.drawRect(topRect, dimPaint); c.drawRect(leftRect, dimPaint); c.drawRect(rightRect, dimPaint); c.drawRect(bottomRect, dimPaint);
	}	
}
