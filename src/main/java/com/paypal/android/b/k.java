/*
 * Extends c by placing a vertical, centred inner panel inside the inherited content layout and
 * routing view and background calls to it. a adds views to the panel, d removes them all, and
 * c(Drawable) sets the panel's background. setBackgroundDrawable goes to the inherited frame
 * rather than to k itself. The constructor also makes the inherited footer visible.
 */
package com.paypal.android.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class k extends c {
    private LinearLayout innerPanel;

    public k(Context context)
    {
        super(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        this.content.setLayoutParams(params);
        this.content.setOrientation(LinearLayout.VERTICAL);
        this.content.setGravity(Gravity.CENTER);
        this.content.setPadding(10, 0, 10, 0);
        this.innerPanel = new LinearLayout(context);
        // This is the same LayoutParams instance the content layout uses, so changing it affects both.
        this.innerPanel.setLayoutParams(params);
        this.innerPanel.setOrientation(LinearLayout.VERTICAL);
        this.innerPanel.setGravity(Gravity.CENTER);
        this.innerPanel.setPadding(5, 0, 5, 5);
        this.content.addView(this.innerPanel);
        this.footer.setVisibility(View.VISIBLE);
    }

    @Override
    @SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable drawable)
    {
        // A background set on k lands on frame instead of this view.
        this.frame.setBackgroundDrawable(drawable);
    }

    @SuppressWarnings("deprecation")
	public final void c(Drawable drawable)
    {
        this.innerPanel.setBackgroundDrawable(drawable);
    }

    public final void a(View view)
    {
        this.innerPanel.addView(view);
    }

    public final void d()
    {
        this.innerPanel.removeAllViews();
    }

    /**
     * Does nothing here. It is not final, so subclasses can override it.
     */
    public void c()
    {
    }
}
