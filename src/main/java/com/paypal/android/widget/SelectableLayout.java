/*
 * Vertical layout with a selection index over two states; each state may carry its own layout
 * params, which replace the current ones when that state is selected, and a listener hears each
 * accepted change of index.
 */
package com.paypal.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class SelectableLayout extends LinearLayout implements View.OnFocusChangeListener {
	protected int selectedIndex;
	private LinearLayout.LayoutParams[] paramsByState;
	private SelectionListener listener;
	private int stateCount;
	
	public SelectableLayout(Context context) {
		super(context);
		setOnFocusChangeListener(this);
		setFocusable(true);
		selectedIndex = 0;
		stateCount = 2;
		setOrientation(LinearLayout.VERTICAL);
	}

	public void onFocusChange(View v, boolean hasFocus) {
		handleFocus(hasFocus);
	}
	
	public void handleFocus(boolean hasFocus) {
		// subclasses may react to focus changes
	}

	public final void setStateLayoutParams(LinearLayout.LayoutParams params, int state) {
		// The array is created on first use with one slot per state; a state outside 0-1 here
		// throws ArrayIndexOutOfBoundsException rather than the range error.
		if (paramsByState == null) paramsByState = new LinearLayout.LayoutParams[stateCount];
		paramsByState[state] = params;
		if (state == selectedIndex) setLayoutParams(params);
	}

	public void setSelectedIndex(int value) {
		// Checked before the range test, so repeating the current index is silently ignored and
		// the listener is not called.
		if (value == selectedIndex) return;
		
		if (value < 0 || value >= stateCount)
			throw new IllegalArgumentException("State " + value + " is outside the acceptable range 0-" + (stateCount - 1));
		
		selectedIndex = value;
		// A state without params registered by setStateLayoutParams keeps the current ones.
		if (paramsByState != null && paramsByState[selectedIndex] != null)
			setLayoutParams(paramsByState[selectedIndex]);
		
		if (listener != null) {
			listener.onStateChanged(this, value);
		}
	}
	
	public final void setStateListener(SelectionListener value) {
		listener = value;
	}
}
