/*
 * An arrow background in two states, loaded from the right-side bitmaps when isRTL is true and
 * from the default bitmaps otherwise. The pressed image is registered before the enabled one so
 * that it wins while the view is pressed. With no empty-state entry, only pressed or enabled views
 * match an image.
 */
package com.elnerio.android.lib.view.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

public final class ArrowStateDrawable extends StateListDrawable {

	public ArrowStateDrawable(boolean isRTL) {
		BitmapDrawable hoverDrawable;
		BitmapDrawable defaultDrawable;
		if (isRTL) {
			hoverDrawable = new BitmapDrawable(
					ResourceLoader
							.getBitmap(R.drawable.zooz_arrow_hover_right));

			defaultDrawable = new BitmapDrawable(
					ResourceLoader.getBitmap(R.drawable.zooz_arrow_right));
		} else {
			hoverDrawable = new BitmapDrawable(
					ResourceLoader.getBitmap(R.drawable.zooz_arrow_hover));

			defaultDrawable = new BitmapDrawable(
					ResourceLoader.getBitmap(R.drawable.zooz_arrow));
		}
		addState(new int[] { android.R.attr.state_pressed }, hoverDrawable);
		addState(new int[] { android.R.attr.state_enabled }, defaultDrawable);
	}
}
