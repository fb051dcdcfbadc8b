/*
 * Each button builds a new gradient drawable in its constructor, so buttons share no background
 * state.
 */
package com.elnerio.android.lib.view.drawable;

import android.content.Context;
import android.widget.Button;

/**
 * Button of a screen's main action, on the green AltGradientButtonDrawable. Callers set its text
 * and text style.
 */
public final class ActionButton extends Button {

	public ActionButton(Context context) {
		super(context);
		setBackgroundDrawable(new AltGradientButtonDrawable());
	}
}
