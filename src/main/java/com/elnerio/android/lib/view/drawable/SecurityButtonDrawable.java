/*
 * A security button background with a pressed bitmap and a released bitmap. The pressed state is
 * added first, so that look wins while the button is touched, and the enabled state shows the
 * released bitmap.
 */
package com.elnerio.android.lib.view.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

public final class SecurityButtonDrawable extends StateListDrawable {

	public SecurityButtonDrawable() {
		BitmapDrawable pressedDrawable = new BitmapDrawable(
				ResourceLoader
						.getBitmap(R.drawable.zooz_security_button_press));
		BitmapDrawable defaultDrawable = new BitmapDrawable(
				ResourceLoader.getBitmap(R.drawable.zooz_security_button_up));
		addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		addState(new int[] { android.R.attr.state_enabled }, defaultDrawable);
	}
}
