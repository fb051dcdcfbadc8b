/*
 * Shows the scan frame as a background of six stacked drawables from OverlayDrawableFactory and
 * switches each on or off by setting its alpha to 255 or 0. The methods rely on that factory's
 * layer order: corners, then the top, right, bottom and left lines, then the success line.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.RelativeLayout;

public class CornerOverlayLayout extends RelativeLayout {

	private LayerDrawable cornerLayers = null;

	public CornerOverlayLayout(Context context) {
		super(context);
		cornerLayers = OverlayDrawableFactory.createLayers(context);
		setBackgroundDrawable(cornerLayers);
	}

	public void setCornerVisibility(boolean visible) {
		// Layer 0 holds the corner marks.
		Drawable corner = cornerLayers.getDrawable(0);
		int alpha = visible ? 255 : 0;
		corner.setAlpha(alpha);
		corner.invalidateSelf();
	}

	/**
	 * Parameter order differs from layer order: the left line is layer 4, and the top, right and
	 * bottom lines are layers 1 to 3.
	 */
	public void setStepVisibility(boolean showLeft, boolean showTop, boolean showRight, boolean showBottom) {
		Drawable step = cornerLayers.getDrawable(1);
		int alpha = showTop ? 255 : 0;
		step.setAlpha(alpha);
		step.invalidateSelf();

		step = cornerLayers.getDrawable(2);
		alpha = showRight ? 255 : 0;
		step.setAlpha(alpha);
		step.invalidateSelf();
		
		step = cornerLayers.getDrawable(3);
		alpha = showBottom ? 255 : 0;
		step.setAlpha(alpha);
		step.invalidateSelf();
		
		step = cornerLayers.getDrawable(4);
		alpha = showLeft ? 255 : 0;
		step.setAlpha(alpha);
		step.invalidateSelf();
	}
	
	public void setSuccessLineVisibility(boolean visible) {
		// All four step lines are hidden first, so the success line replaces them rather than
		// overlapping them.
		setStepVisibility(false, false, false, false);
		Drawable successLine = cornerLayers.getDrawable(5);
		int alpha = visible ? 255 : 0;
		successLine.setAlpha(alpha);
		successLine.invalidateSelf();
	}
}
