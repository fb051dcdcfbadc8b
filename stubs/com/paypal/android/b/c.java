// Stands for com.paypal.android.b.c of PayPal's library: a panel whose frame holds a content layout and, below it, a footer view that starts hidden.
package com.paypal.android.b;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public abstract class c extends LinearLayout {
    protected LinearLayout frame, content;
    protected View footer;

    public c(Context context)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.frame = new LinearLayout(context);
        this.frame.setOrientation(LinearLayout.VERTICAL);
        this.content = new LinearLayout(context);
        this.footer = new View(context);
        this.footer.setVisibility(View.GONE);
        this.frame.addView(this.content);
        this.frame.addView(this.footer);
        addView(this.frame);
    }
}
