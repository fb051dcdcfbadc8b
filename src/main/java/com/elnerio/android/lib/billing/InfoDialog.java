/*
 * Builds a message dialog with a title, an icon chosen by the informational flag, and a scrollable
 * body. The body holds the message text, an optional image and, when closeable, a close button
 * wired to DialogCloseListener. The title icon sits on the left, or on the right for RTL
 * languages. The window feature for it is requested first, before any content is set. A closeable
 * dialog ignores back presses and outside touches, so only its button closes it. A non-closeable
 * one closes on a touch outside.
 */
package com.elnerio.android.lib.billing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.view.drawable.GradientButtonDrawable;

public final class InfoDialog extends Dialog {
	
	boolean informational;
	boolean closeable;
	private Button closeButton;
	
	public InfoDialog(Context context, String title, String content,
			boolean informational, ImageView infoImage, boolean closeable) {
		super(context);
		this.informational = informational;
		this.closeable = closeable;
		
		ScrollView sv;
		LinearLayout ll;
		LinearLayout splitter;
		TextView textView;
		// The icon feature is picked here and reused by setFeatureDrawable below, so the icon ends
		// up on the side that matches the reading direction.
		int featureId = Window.FEATURE_LEFT_ICON;
		if (CheckoutSession.getInstance().isRtlLanguage()) {
			featureId = Window.FEATURE_RIGHT_ICON;
		}
		// requestWindowFeature must run before setContentView, which Android enforces by throwing,
		// so it comes before any content is built.
		requestWindowFeature(featureId);
		
		sv = new ScrollView(getContext());
		sv.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		sv.setLayoutParams(new LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
		
		ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		int tenDp = DimenUtils.dpToPx(10);
		// There is no top padding, so the divider sits directly under the title; sides and bottom
		// get 10 dp.
		ll.setPadding(tenDp, 0, tenDp, tenDp);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ll.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		sv.addView(ll);
		
		splitter = new LinearLayout(getContext());
		splitter.setBackgroundColor(0xff221f1f);
		// The divider's height of 2 is in raw pixels, not dp, so it gets thinner relative to the
		// layout on dense screens.
		ll.addView(splitter, new LayoutParams(LayoutParams.MATCH_PARENT, 2));
		
		textView = new TextView(getContext());
		textView.setText(content);
		textView.setTextColor(0xff221f1f);
		// The width cap of 250 dp makes long messages wrap instead of widening the dialog.
		textView.setMaxWidth(DimenUtils.dpToPx(250));
		LinearLayout.LayoutParams lpText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpText.topMargin = DimenUtils.dpToPx(5);
		
		ll.addView(textView, lpText);
		// The caller's image, if any, goes below the text and above the close button.
		if (infoImage != null) ll.addView(infoImage);
		
		if (this.closeable) {
			closeButton = new Button(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DimenUtils.dpToPx(48));
			lp.topMargin = DimenUtils.dpToPx(10);
			closeButton.setText(ResourceLoader.getString(R.string.close));
			closeButton.setBackgroundDrawable(new GradientButtonDrawable());
			closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			closeButton.setTextColor(0xffffffff);
			closeButton.setTypeface(Typeface.DEFAULT_BOLD);
			closeButton.setPadding(DimenUtils.dpToPx(20), 0, DimenUtils.dpToPx(20), 0);
			closeButton.setGravity(Gravity.CENTER);
			closeButton.setClickable(true);
			closeButton.setEnabled(true);
			// A 48 dp tall button whose click listener dismisses this dialog; it is the only way
			// to close a closeable dialog.
			closeButton.setOnClickListener(new DialogCloseListener(this));
			ll.addView(closeButton, lp);
		}
		
		setContentView(sv);
		setTitle(title);
		
		BitmapDrawable iconDrawable;
		// Informational dialogs get the info icon, all others the gray error icon.
		if(informational) iconDrawable = new BitmapDrawable(ResourceLoader.getBitmap(R.drawable.zooz_info));
		else iconDrawable = new BitmapDrawable(ResourceLoader.getBitmap(R.drawable.zooz_error_gray));
		setFeatureDrawable(featureId, iconDrawable);
		
		// Window background is a single-colour rectangle with a 2 dp stroke and 5 dp rounded
		// corners, replacing the default dialog frame.
		GradientDrawable bg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xffffffff, 0xffffffff});
		bg.setShape(GradientDrawable.RECTANGLE);
		bg.setStroke(DimenUtils.dpToPx(2), 0xff656565);
		bg.setCornerRadius(DimenUtils.dpToPx(5));
		getWindow().setTitleColor(0xff221f1f);
		getWindow().setBackgroundDrawable(bg);
		
		if (this.closeable) {
			// Turning off cancel blocks the back key, and the outside-touch flag is also turned
			// off, so only the button dismisses.
			setCancelable(false);
			setCanceledOnTouchOutside(false);
		} else
			setCanceledOnTouchOutside(true);
	}
	
	
}
