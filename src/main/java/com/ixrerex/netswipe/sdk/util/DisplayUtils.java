/*
 * Reads display density and the screen-size bucket from a context's resources, turning dp into px
 * and sorting screens into tablet or large by comparing the masked bucket with the platform
 * constants.
 */
package com.ixrerex.netswipe.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts density independent pixels to pixels, e.g. 20 dp at density 2 gives 40 px.
	 */
	public static float dpToPx(Context context, int dp) {
		return dp * getDensity(context);
	}

	/**
	 * Large and extra large screens count as tablets.
	 */
	public static boolean isTablet(Activity activity) {
		return screenSize(activity) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Only extra large screens count as large.
	 */
	public static boolean isLargeScreen(Context context) {
		return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private static int screenSize(Context context) {
		// Masking leaves only the size bits, so buckets compare in order small < normal < large <
		// xlarge; an undefined size is 0 and counts as neither.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
