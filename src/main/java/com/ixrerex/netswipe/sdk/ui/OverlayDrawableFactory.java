/*
 * Builds the six-layer drawable that CornerOverlayLayout shows, in a fixed index order it depends
 * on. Only the corner layer starts visible; the four lines and the success line start at alpha 0.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class OverlayDrawableFactory {

	public static LayerDrawable createLayers(Context context) {
		Drawable[] layers = new Drawable[6];
		Resources resources = context.getResources();
		layers[0] = DrawableResources.getDrawable(resources, DrawableResources.CORNERS);
		layers[1] = DrawableResources.getDrawable(resources, DrawableResources.TOP_LINE);
		// Changing the order of these indexes would break CornerOverlayLayout's layer lookups.
		layers[1].setAlpha(0);
		layers[2] = DrawableResources.getDrawable(resources, DrawableResources.RIGHT_LINE);
		layers[2].setAlpha(0);
		layers[3] = DrawableResources.getDrawable(resources, DrawableResources.BOTTOM_LINE);
		layers[3].setAlpha(0);
		layers[4] = DrawableResources.getDrawable(resources, DrawableResources.LEFT_LINE);
		layers[4].setAlpha(0);
		layers[5] = DrawableResources.getDrawable(resources, DrawableResources.SUCCESS_LINE);
		layers[5].setAlpha(0);

		LayerDrawable cornerLayers = new LayerDrawable(layers);
		return cornerLayers;
	}
	
}
