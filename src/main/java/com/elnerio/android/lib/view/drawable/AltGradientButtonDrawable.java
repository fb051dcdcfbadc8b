/*
 * A rounded (5dp) button background that switches between three top-to-bottom green gradients by
 * state. StateListDrawable shows the first entry whose states match, so the pressed entry comes
 * first and wins over enabled. The empty-state entry is the fallback for any other state, such as
 * disabled.
 */
package com.elnerio.android.lib.view.drawable;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.elnerio.android.lib.cardsupport.DimenUtils;

public final class AltGradientButtonDrawable extends StateListDrawable {
	protected GradientDrawable pressedDrawable;
	protected GradientDrawable enabledDrawable;
	protected GradientDrawable idleDrawable;

	public AltGradientButtonDrawable() {
		pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xffbee504, 0xff8da904});

		pressedDrawable.setShape(GradientDrawable.RECTANGLE);
		pressedDrawable.setCornerRadius(DimenUtils.dpToPx(5));

		enabledDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xff8ac801, 0xff4c6d01});
		enabledDrawable.setShape(GradientDrawable.RECTANGLE);
		enabledDrawable.setCornerRadius(DimenUtils.dpToPx(5));

		// The idle colours repeat the enabled gradient's RGB values at alpha 0x60, so a disabled
		// button shows a faded copy of its enabled look.
		idleDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x608ac801, 0x604c6d01});
		idleDrawable.setShape(GradientDrawable.RECTANGLE);
		idleDrawable.setCornerRadius(DimenUtils.dpToPx(5));

		// The order of these entries matters: a pressed view is also enabled, so listing enabled
		// first would hide the pressed look.
		addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		addState(new int[] { android.R.attr.state_enabled }, enabledDrawable);
		addState(new int[] {}, idleDrawable);
	}
}
