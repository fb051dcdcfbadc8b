/*
 * A LinearLayout that reacts to a new angle. A quarter-turn swaps its width and height and flips
 * its orientation, and certain angle changes reverse the order of its children.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RotatableLinearLayout extends LinearLayout {

	private int angle = 0;
	
	public RotatableLinearLayout(Context context) {
		super(context);
	}
	
	private boolean isValidSize(int size) {
		return (size != LinearLayout.LayoutParams.WRAP_CONTENT && size != LinearLayout.LayoutParams.MATCH_PARENT);
	}
	
	public void setAngle(int angle) {

		if (Math.abs(angle - this.angle) == 90 || Math.abs(angle - this.angle) == 270) {

			//change dimensions
			ViewGroup.LayoutParams params = this.getLayoutParams();
			// Wrap or match sizes have no numeric value to swap, so the current measured size is
			// used instead.
			int temp = (this.isValidSize(params.height)) ? params.height : this.getHeight();

			params.height = (this.isValidSize(params.width)) ? params.width : this.getWidth();
			params.width = temp;

			// Before the first layout, getWidth and getHeight are 0, so a swap to angle 0 would
			// fix the size at 0×0. Wrap content is restored instead.
			if (params.height == 0 && params.width == 0 && angle == 0) {
				params.height = LayoutParams.WRAP_CONTENT;
				params.width = LayoutParams.WRAP_CONTENT;
			}

			this.setLayoutParams(params);

			//change orientation
			this.setGravity((this.getOrientation() == LinearLayout.VERTICAL) ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
			this.setOrientation((this.getOrientation() == LinearLayout.VERTICAL) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		}

		//reverse entries
		if ((angle == 90 && (this.angle == 0 || this.angle == 270)) ||
				(this.angle == 90 && (angle == 0 || angle == 270)) ||
				(angle == 180 && (this.angle == 0 || this.angle == 270)) ||
				(this.angle == 180 && (angle == 0 || angle == 270))) {

			// Each pass moves the current first child to index i. Example: A,B,C becomes B,C,A at
			// i=2 and then C,B,A at i=1.
			for (int i = this.getChildCount() - 1; i > 0; i--) {
				View view = this.getChildAt(0);
				this.removeViewAt(0);
				this.addView(view, i);
			}
		}

		this.angle = angle;
		invalidate();
	}
	
}
