// Stands for com.paypal.android.a.o of PayPal's library: text views in the library's font styles.
package com.paypal.android.a;

import android.content.Context;
import android.widget.TextView;

import com.paypal.android.core.TextFactory;

public final class o {
    public enum a { HELVETICA_14_BOLD }

    public static TextView a(a style, Context paramContext)
    {
        return TextFactory.createTextView(TextFactory.FontStyle.valueOf(style.name()), paramContext);
    }
}
