/*
 * Draws a check box entirely through its background: a state list switches between the unchecked
 * and checked images, while the standard button is replaced by an invisible drawable.
 */
package com.paypal.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.core.DrawableLoader;

public final class SelectorCheckBox extends CheckBox {
	private StateListDrawable stateDrawable;
	
	public SelectorCheckBox(Context context) {
		super(context);
		Drawable unchecked = DrawableLoader.load(92148, 842);
		Drawable checked = DrawableLoader.load(162620, 1154);
		Drawable button = new GradientDrawable();
		// Hidden so that only the state-list background is visible.
		button.setVisible(false, false);
		
		stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[] {-android.R.attr.state_checked}, unchecked);
		stateDrawable.addState(new int[] {android.R.attr.state_checked}, checked);
		// Size comes from the unchecked image times the density squared; at density 2, a 16-pixel
		// image gives 64 pixels.
		int width = (int) (unchecked.getIntrinsicWidth() * Math.pow(PayPal.getInstance().getDensity(), 2));
		int height = (int) (unchecked.getIntrinsicHeight() * Math.pow(PayPal.getInstance().getDensity(), 2));
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		setBackgroundDrawable(stateDrawable);
		setButtonDrawable(button);
	}
}
