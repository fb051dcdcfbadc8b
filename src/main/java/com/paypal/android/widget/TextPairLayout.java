/*
 * Lays out two TextViews side by side in a horizontal row, styled by TextFactory, with the right
 * one aligned to the right edge. Both stay hidden until given non-empty text, so a pair with one
 * empty side shows only the other. The two constructors differ only in the children's weights: 0.4
 * and 0.6, or caller-given values.
 */
package com.paypal.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.core.TextFactory;
import com.paypal.android.core.TextFactory.FontStyle;

public final class TextPairLayout extends LinearLayout {
	private TextView leftText, rightText;
	
	public TextPairLayout(Context context, FontStyle leftStyle, FontStyle rightStyle) {
		super(context);
		// The weight of 0.5 applies when this layout sits inside another LinearLayout.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
		setBackgroundColor(Color.TRANSPARENT);
		
		leftText = TextFactory.createTextView(leftStyle, context);
		leftText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.4f));
		leftText.setPadding(2, 2, 2, 2);
		leftText.setBackgroundColor(Color.TRANSPARENT);
		leftText.setVisibility(View.GONE);
		
		rightText = TextFactory.createTextView(rightStyle, context);
		rightText.setGravity(Gravity.RIGHT);
		rightText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.6f));
		rightText.setPadding(2, 2, 2, 2);
		rightText.setBackgroundColor(Color.TRANSPARENT);
		rightText.setVisibility(View.GONE);
		
		addView(leftText);
		addView(rightText);
	}

	public TextPairLayout(Context context, FontStyle leftStyle, FontStyle rightStyle,
			float leftWeight, float rightWeight) {
		super (context);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
		setBackgroundColor(Color.TRANSPARENT);
		
		leftText = TextFactory.createTextView(leftStyle, context);
		// leftWeight and rightWeight set how the row's width is split between the two texts, in
		// place of 0.4 and 0.6.
		leftText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, leftWeight));
		leftText.setPadding(2, 2, 2, 2);
		leftText.setBackgroundColor(Color.TRANSPARENT);
		leftText.setVisibility(View.GONE);
		
		rightText = TextFactory.createTextView(rightStyle, context);
		rightText.setGravity(Gravity.RIGHT);
		rightText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, rightWeight));
		rightText.setPadding(2, 2, 2, 2);
		rightText.setBackgroundColor(Color.TRANSPARENT);
		rightText.setVisibility(View.GONE);
		
		addView(leftText);
		addView(rightText);
	}
	
	public final void setLeftText(String value) {
		// Hiding first means null or an empty string hides the view while leaving its old text in
		// place.
		leftText.setVisibility(View.GONE);
		if (value != null && value.length() > 0) {
			leftText.setText(value);
			leftText.setVisibility(View.VISIBLE);
		}
	}
	
	public final void setRightText(String value) {
		// Same rule as setLeftText: for example, setRightText("") hides the right view.
		rightText.setVisibility(View.GONE);
		if (value != null && value.length() > 0) {
			rightText.setText(value);
			rightText.setVisibility(View.VISIBLE);
		}
	}
	
	public final void setLeftTextColor(int value) {
		// The color applies even while the view is hidden and persists when later text is set.
		leftText.setTextColor(value);
	}
	
	public final void setRightTextColor(int value) {
		rightText.setTextColor(value);
	}
}
