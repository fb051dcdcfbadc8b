package com.paypal.android.b;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.a.d;
import com.paypal.android.a.e;
import com.paypal.android.a.o;

/**
 * Two-row header: a title row ending in an image and an icon, then a thin gradient divider. Sizes
 * and paddings here are raw pixels, not density-scaled.
 */
public final class h extends LinearLayout {
    public h(String paramString, Context paramContext)
    {
        super(paramContext);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, 0);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the header spans its parent's width and
        // wraps its height.
        setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        setGravity(Gravity.BOTTOM);
        LinearLayout localLinearLayout1 = d.a(paramContext, -1, -2);
        localLinearLayout1.setOrientation(LinearLayout.HORIZONTAL);
        localLinearLayout1.setPadding(0, 0, 0, 0);
        localLinearLayout1.setGravity(Gravity.BOTTOM);
        TextView localTextView = o.a(o.a.HELVETICA_14_BOLD, paramContext);
        // A weight of 1.0 gives the title the leftover width, which pushes the image and icon to
        // the row's right end.
        localTextView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
        localTextView.setPadding(5, 5, 0, 0);
        localTextView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        localTextView.setBackgroundColor(Color.TRANSPARENT);
        localTextView.setTextColor(-3637184);
        localTextView.setText(paramString);
        localLinearLayout1.addView(localTextView);
        localLinearLayout1.addView(e.a(paramContext, "paypal_logo_22.png"));
        LinearLayout localLinearLayout2 = d.a(paramContext, -2, -2);
        localLinearLayout2.setPadding(5, 5, 5, 5);
        localLinearLayout2.addView(e.a(paramContext, "lock-icon.png"));
        localLinearLayout1.addView(localLinearLayout2);
        addView(localLinearLayout1);
        LinearLayout localLinearLayout3 = d.a(paramContext, -1, -2);
        localLinearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        localLinearLayout3.setPadding(5, 5, 5, 10);
        localLinearLayout3.setGravity(Gravity.TOP);
        // Thin gradient divider below the title row
        ImageView localImageView = new ImageView(paramContext);
        // The view has a fixed height of 2 pixels and no image, so the gradient background is the
        // visible line.
        localImageView.setLayoutParams(new LinearLayout.LayoutParams(-1, 2));
        // Both ends use the same color, so the gradient is symmetric about its center.
        GradientDrawable localGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { -6042131, -14993820, -6042131 });
        localGradientDrawable.setCornerRadius(0.0f);
        localGradientDrawable.setStroke(0, 0);
        // 128 of 255 draws the divider at about half opacity.
        localGradientDrawable.setAlpha(128);
        localImageView.setBackgroundDrawable(localGradientDrawable);
        localLinearLayout3.addView(localImageView);
        addView(localLinearLayout3);
    }
}
