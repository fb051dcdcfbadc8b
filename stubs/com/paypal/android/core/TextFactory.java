// Stands for com.paypal.android.core.TextFactory of PayPal's library: text views in the library's font styles.
package com.paypal.android.core;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public final class TextFactory {
	public enum FontStyle {
		HELVETICA_14_BOLD(14, Typeface.BOLD);

		private final int size;
		private final int typefaceStyle;

		FontStyle(int size, int typefaceStyle) {
			this.size = size;
			this.typefaceStyle = typefaceStyle;
		}
	}

	public static TextView createTextView(FontStyle style, Context context) {
		TextView text = new TextView(context);
		text.setTextSize(style.size);
		text.setTypeface(Typeface.SANS_SERIF, style.typefaceStyle);
		return text;
	}
}
