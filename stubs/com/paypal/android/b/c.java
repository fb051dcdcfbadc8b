// Stands for com.paypal.android.b.c of PayPal's library: a panel whose frame a_4 holds a content layout b_4 and a hidden view c_4.
package com.paypal.android.b;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public abstract class c extends LinearLayout {
    protected LinearLayout a_4, b_4;
    protected View c_4;

    public c(Context paramContext)
    {
        super(paramContext);
        setOrientation(LinearLayout.VERTICAL);
        this.a_4 = new LinearLayout(paramContext);
        this.a_4.setOrientation(LinearLayout.VERTICAL);
        this.b_4 = new LinearLayout(paramContext);
        this.c_4 = new View(paramContext);
        this.c_4.setVisibility(View.GONE);
        this.a_4.addView(this.b_4);
        this.a_4.addView(this.c_4);
        addView(this.a_4);
    }
}
