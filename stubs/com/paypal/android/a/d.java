// Stands for com.paypal.android.a.d of PayPal's library: makes layouts of a given size.
package com.paypal.android.a;

import android.content.Context;
import android.widget.LinearLayout;

public final class d {
    public static LinearLayout a(Context context, int width, int height)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return layout;
    }
}
