/*
 * A rounded (5dp) button background whose top-to-bottom gradient depends on state: a faint
 * translucent grey-green when pressed (alpha 0x44), a mostly opaque blue when enabled (alpha
 * 0xcc), and otherwise the same faded green used as the idle look in the alternative button
 * drawable.
 */
package com.elnerio.android.lib.view.drawable;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.elnerio.android.lib.cardsupport.DimenUtils;

public final class GradientButtonDrawable extends StateListDrawable {
	protected GradientDrawable pressedDrawable;
	protected GradientDrawable enabledDrawable;
	protected GradientDrawable idleDrawable;

	public GradientButtonDrawable() {
		pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x44b0b99d, 0x44717a5e});

		pressedDrawable.setShape(GradientDrawable.RECTANGLE);
		pressedDrawable.setCornerRadius(DimenUtils.dpToPx(5));

		enabledDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xcc90b4fc, 0xcc44629e});
		enabledDrawable.setShape(GradientDrawable.RECTANGLE);
		enabledDrawable.setCornerRadius(DimenUtils.dpToPx(5));

		idleDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x608ac801, 0x604c6d01});
		idleDrawable.setShape(GradientDrawable.RECTANGLE);
		idleDrawable.setCornerRadius(DimenUtils.dpToPx(5));

		// StateListDrawable takes the first matching entry, so pressed comes before enabled, and
		// the empty state catches everything else, including disabled.
		addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		addState(new int[] { android.R.attr.state_enabled }, enabledDrawable);
		addState(new int[] {}, idleDrawable);
	}
}
