// Stands for com.paypal.android.widget.StateIndicator of PayPal's library: shows one drawable per state and hands clicks to its listener.
package com.paypal.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

public class StateIndicator extends LinearLayout {
	public interface IndicatorListener {
		void toggle();
	}

	private IndicatorListener listener;
	private final Drawable[] stateDrawables = new Drawable[2];
	private int state = 0;

	public StateIndicator(Context context) {
		super(context);
	}

	public final void setListener(IndicatorListener value) {
		listener = value;
	}

	public final void setStateDrawable(int state, Drawable drawable) {
		stateDrawables[state] = drawable;
		if (state == this.state)
			setBackgroundDrawable(drawable);
	}

	public final void setState(int value) {
		state = value;
		if (stateDrawables[state] != null)
			setBackgroundDrawable(stateDrawables[state]);
	}

	public void onClick(View v) {
		if (listener != null)
			listener.toggle();
	}
}
