/*
 * Holds a view weakly as a text span; being a NoCopySpan, it is not carried into copies of the
 * text.
 */
package com.ixrerex.netswipe.sdk.util;

import android.text.NoCopySpan;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Marks text with the view showing it, without keeping that view alive.
 */
class ViewSpan extends WeakReference<View> implements NoCopySpan {

	ViewSpan(View view) {
		super(view);
	}
}
