/*
 * Button whose background follows a state number from 0 to 2, each state with an optional drawable
 * registered by setStateDrawable. Pressed or focused puts it in state 1 and anything else in state
 * 0, until state 2 is set, after which setState ignores all further changes.
 */
package com.paypal.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class StateButton extends Button implements View.OnFocusChangeListener {
	private Drawable[] stateDrawables;
	private int state = 0;
	
	public StateButton(Context context) {
		super(context);
		setOnFocusChangeListener(this);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int[] drawableState = getDrawableState();
		
		// Each match asks whether the single pressed or focused flag is among the current drawable
		// states.
		if (StateSet.stateSetMatches(new int[] {android.R.attr.state_pressed}, drawableState)
				|| StateSet.stateSetMatches(new int[] {android.R.attr.state_focused}, drawableState))
			setState(1);
		else
			setState(0);
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
	}

	public final int getState() {
		return state;
	}

	public final void setState(int value) {
		// state 2 locks the button in place
		if (state == 2) return;
		
		// The lock check runs first, so even an out-of-range value is ignored in state 2.
		if (value < 0 || value >= 3)
			throw new IllegalArgumentException("State " + value + " is outside the acceptable range 0-2");
		
		state = value;
		if (stateDrawables != null) {
			Drawable drawable = stateDrawables[state];
			// A state with no drawable keeps whatever background was showing before.
			if (drawable != null) {
				setBackgroundColor(Color.TRANSPARENT);
				setBackgroundDrawable(drawable);
			}
		}
	}
	
	public final void setStateDrawable(int state, Drawable drawable) {
		if (state < 0 || state >= 3)
			throw new IllegalArgumentException("State " + state + " is outside the acceptable range 0-2");
		
		if (stateDrawables == null)
			stateDrawables = new Drawable[3];
		
		stateDrawables[state] = drawable;
		// Registering a drawable for the current state shows it at once; drawables for other
		// states wait for setState.
		if (state == this.state && drawable != null) {
			setBackgroundDrawable(drawable);
		}
	}
}
