// Stands for com.paypal.android.a.e of PayPal's library; its images are not here, so each is shown as a plain placeholder.
package com.paypal.android.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

public final class e {
    /** An image view for the library image of that file name, drawn as a plain 22 by 22 px placeholder. */
    public static ImageView a(Context context, String imageName)
    {
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setColor(Color.LTGRAY);
        placeholder.setSize(22, 22);
        ImageView image = new ImageView(context);
        image.setImageDrawable(placeholder);
        return image;
    }
}
