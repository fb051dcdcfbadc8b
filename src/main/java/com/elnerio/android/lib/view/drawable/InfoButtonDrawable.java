/*
 * An info button background that shows the pressed bitmap while the button is touched and the
 * default bitmap while it is enabled. Pressed is registered first so that it wins over enabled.
 */
package com.elnerio.android.lib.view.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

public final class InfoButtonDrawable extends StateListDrawable {

	public InfoButtonDrawable() {
		BitmapDrawable pressedDrawable = new BitmapDrawable(
				ResourceLoader.getBitmap(R.drawable.zooz_info_pressed));
		BitmapDrawable defaultDrawable = new BitmapDrawable(
				ResourceLoader.getBitmap(R.drawable.zooz_info));
		addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		addState(new int[] { android.R.attr.state_enabled }, defaultDrawable);

	}
}
