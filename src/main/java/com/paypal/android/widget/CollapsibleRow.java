/*
 * Builds a vertical row with a header strip and a body that is shown only while the inherited
 * selection index is 1, with a StateIndicator tracking the same two states. Clicks on the row are
 * forwarded to the indicator, and setSelectedIndex, which toggle also goes through, keeps body
 * visibility and indicator state in step. The indicator stays hidden and the row stays unclickable
 * until setIndicatorEnabled(true) is called.
 */
package com.paypal.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.paypal.android.MEP.PayPal;

public class CollapsibleRow extends SelectableLayout implements View.OnClickListener, StateIndicator.IndicatorListener {
	protected LinearLayout headerLayout, bodyLayout;
	protected StateIndicator indicator;
	
	public CollapsibleRow(Context context) {
		super(context);
		setOnClickListener(this);
		setOnFocusChangeListener(this);
		
		headerLayout = new LinearLayout(context);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setGravity(Gravity.RIGHT);
		headerLayout.setPadding(5, 5, 5, 5);
		
		bodyLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		bodyLayout.setLayoutParams(params);
		bodyLayout.setPadding(5, 0, 5, 5);
		
		addView(headerLayout);
		addView(bodyLayout);
		// The body starts hidden to match the initial selection index of 0 set by
		// SelectableLayout.
		bodyLayout.setVisibility(View.GONE);
		
		indicator = new StateIndicator(context);
		indicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		indicator.setListener(this);
		indicator.setGravity(Gravity.CENTER_VERTICAL);
		indicator.setVisibility(View.GONE);
		// The indicator is neither clickable nor focusable itself, so clicks and focus go to the
		// row, whose onClick passes them on.
		indicator.setClickable(false);
		indicator.setFocusable(false);
	}
	
	public final void setExpandedDrawable(Drawable drawable) {
		if (indicator == null) return;
		// Size scales by the square of the density: a 20-pixel minimum width at density 1.5
		// becomes 20 × 2.25 = 45.
		float density = (float) Math.pow(PayPal.getInstance().getDensity(), 2);
		int width = (int) (drawable.getMinimumWidth() * density);
		int height = (int) (drawable.getMinimumHeight() * density);
		indicator.setStateDrawable(1, drawable);
		indicator.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}
	
	public final void setCollapsedDrawable(Drawable drawable) {
		if (indicator == null) return;
		float density = (float) Math.pow(PayPal.getInstance().getDensity(), 2);
		int width = (int) (drawable.getMinimumWidth() * density);
		int height = (int) (drawable.getMinimumHeight() * density);
		indicator.setStateDrawable(0, drawable);
		indicator.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	@Override
	public void setSelectedIndex(int value) {
		// The super call throws for values outside 0-1 before any visibility change, and it
		// returns early on an unchanged value, yet the lines below still reapply the matching
		// visibility.
		super.setSelectedIndex(value);
		if (value == 1) {
			bodyLayout.setVisibility(View.VISIBLE);
			indicator.setState(1);
		} else {
			bodyLayout.setVisibility(View.GONE);
			indicator.setState(0);
		}
	}
	
	public final void toggle() {
		// Flips between the two states: from collapsed 0 it expands to 1, and from 1 it collapses
		// to 0.
		setSelectedIndex(selectedIndex == 1 ? 0 : 1);
	}

	public void onClick(View v) {
		indicator.onClick(indicator);
	}
	
	public final void setIndicatorEnabled(boolean value) {
		if (value) {
			setClickable(true);
			setFocusable(true);
			indicator.setVisibility(View.VISIBLE);
		} else {
			setClickable(false);
			setFocusable(false);
			indicator.setVisibility(View.GONE);
			// Disabling hides the body but leaves the selection index as it was.
			bodyLayout.setVisibility(View.GONE);
		}
	}
}
