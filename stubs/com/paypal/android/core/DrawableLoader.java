// Stands for com.paypal.android.core.DrawableLoader of PayPal's library; its packed images are not here, so each is a plain placeholder.
package com.paypal.android.core;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class DrawableLoader {
	/** A new plain 20 by 20 px placeholder for the image at offset, length of the library's image pack. */
	public static Drawable load(int offset, int length) {
		GradientDrawable placeholder = new GradientDrawable();
		placeholder.setColor(Color.LTGRAY);
		placeholder.setSize(20, 20);
		return placeholder;
	}
}
