/*
 * Static helper that turns dp into pixels using a density cached from the display metrics. init
 * must run once with a Context; until then density stays 1 and values pass through unchanged.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Converts dp to pixels with the display density read by init. dp, dpToPx and toPixels are the
 * same conversion.
 */
public final class DimenUtils {

	private static float density = 1f;

	public static void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Rounds to the nearest pixel, so 5dp at density 1.5 gives 8.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Scales an image made for medium density, such as the POS logo from the server, to the
	 * display. A null image stays null.
	 */
	public static Bitmap scaleToDensity(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// Both sides go through dpToPx, so a 100 by 40 image at density 2 becomes 200 by 80, with
		// filtering on.
		return Bitmap.createScaledBitmap(bitmap, dpToPx(bitmap.getWidth()), dpToPx(bitmap.getHeight()), true);
	}
}
