/*
 * A full-width grey divider line one raw pixel high, not one dp. The sidePadding flag adds 10dp
 * margins at the left and right.
 */
package com.elnerio.android.lib.view.drawable;

import android.content.Context;
import android.widget.LinearLayout;

import com.elnerio.android.lib.cardsupport.DimenUtils;

public final class DividerView extends LinearLayout {
	public DividerView(Context context, boolean sidePadding) {
		super(context);
		setBackgroundColor(0xff656565);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 1);
		if (sidePadding) {
			lp.setMargins(DimenUtils.dpToPx(10),
					0,
					DimenUtils.dpToPx(10), 0);
		}
		setLayoutParams(lp);
	}
}
