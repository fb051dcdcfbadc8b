/*
 * Builds a fixed vertical header aligned to the bottom. Its first row holds the given title text,
 * the view e.a returns for paypal_logo_22.png, and a padded box holding the view for
 * lock-icon.png. Below it, a second row holds a two-pixel gradient divider. All content is set in
 * the constructor, and the class adds no other members.
 */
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
import com.paypal.android.core.TextFactory;

public final class h extends LinearLayout {
    public h(String title, Context context)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, 0);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.BOTTOM);
        // Full-width row, so the weighted title below can stretch across it.
        LinearLayout titleRow = d.a(context, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setPadding(0, 0, 0, 0);
        titleRow.setGravity(Gravity.BOTTOM);
        TextView titleText = TextFactory.createTextView(TextFactory.FontStyle.HELVETICA_14_BOLD, context);
        // Weight 1.0 gives the title all width left over after the logo and lock box, which pushes
        // them to the right end of the row.
        titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        titleText.setPadding(5, 5, 0, 0);
        titleText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        titleText.setBackgroundColor(Color.TRANSPARENT);
        // Fixed text colour given as a packed ARGB int.
        titleText.setTextColor(-3637184);
        titleText.setText(title);
        titleRow.addView(titleText);
        titleRow.addView(e.a(context, "paypal_logo_22.png"));
        // Wrapping the lock in its own padded box spaces it 5 pixels from the logo and the row
        // edges.
        LinearLayout lockBox = d.a(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lockBox.setPadding(5, 5, 5, 5);
        lockBox.addView(e.a(context, "lock-icon.png"));
        titleRow.addView(lockBox);
        addView(titleRow);
        LinearLayout dividerRow = d.a(context, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dividerRow.setOrientation(LinearLayout.HORIZONTAL);
        // The extra 10-pixel bottom padding separates the divider from whatever follows the
        // header.
        dividerRow.setPadding(5, 5, 5, 10);
        dividerRow.setGravity(Gravity.TOP);
        // Thin gradient divider below the title row
        ImageView divider = new ImageView(context);
        // Height 2 is in raw pixels, not density-independent units.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2));
        // Left-to-right gradient whose two end colours match, so the line is symmetric around its
        // middle colour.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { -6042131, -14993820, -6042131 });
        gradient.setCornerRadius(0.0f);
        gradient.setStroke(0, 0);
        // Alpha 128 of 255 draws the divider at about half opacity.
        gradient.setAlpha(128);
        divider.setBackgroundDrawable(gradient);
        dividerRow.addView(divider);
        addView(dividerRow);
    }
}
