package com.paypal.android.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Content added through a(View) goes into an inner vertical panel. d() empties only that panel.
 */
public class k extends c {
    private LinearLayout e_2;

    public k(Context paramContext)
    {
        super(paramContext);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        // Gravity 1 is CENTER_HORIZONTAL, and 17 below is CENTER.
        localLayoutParams.gravity = 1;
        this.b_4.setLayoutParams(localLayoutParams);
        this.b_4.setOrientation(LinearLayout.VERTICAL);
        this.b_4.setGravity(17);
        this.b_4.setPadding(10, 0, 10, 0);
        this.e_2 = new LinearLayout(paramContext);
        // This is the same LayoutParams instance b_4 uses, so changing it affects both.
        this.e_2.setLayoutParams(localLayoutParams);
        this.e_2.setOrientation(LinearLayout.VERTICAL);
        this.e_2.setGravity(17);
        this.e_2.setPadding(5, 0, 5, 5);
        this.b_4.addView(this.e_2);
        this.c_4.setVisibility(View.VISIBLE);
    }

    @Override
    @SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable paramDrawable)
    {
        this.a_4.setBackgroundDrawable(paramDrawable);
    }

    @SuppressWarnings("deprecation")
	public final void c(Drawable paramDrawable)
    {
        this.e_2.setBackgroundDrawable(paramDrawable);
    }

    public final void a(View paramView)
    {
        this.e_2.addView(paramView);
    }

    public final void d()
    {
        this.e_2.removeAllViews();
    }

    public void c()
    {
    }
}
