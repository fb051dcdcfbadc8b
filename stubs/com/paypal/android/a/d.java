// Stands for com.paypal.android.a.d of PayPal's library: makes layouts of a given size.
package com.paypal.android.a;

import android.content.Context;
import android.widget.LinearLayout;

public final class d {
    public static LinearLayout a(Context paramContext, int width, int height)
    {
        LinearLayout layout = new LinearLayout(paramContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return layout;
    }
}
