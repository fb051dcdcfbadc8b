/*
 * Builds the footer shown at the bottom of the checkout dialogs. In portrait, forced portrait or
 * tablet mode it holds a divider and a tappable logo picked by the customer's account type.
 * Otherwise it is only a 10dp blank strip, and logoView stays null.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.AccountDetails;
import com.elnerio.android.lib.view.drawable.DividerView;

/**
 * Footer with the provider logo.
 */
public final class FooterView extends LinearLayout {

    /**
     * Package-visible so FooterClickListener and ReenableOnDismissListener can disable and
     * re-enable it; it is assigned only in the logo branch.
     */
    ImageView logoView;

    public FooterView(Context context) {
        super(context);
        final boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");

        RelativeLayout space = new RelativeLayout(context);
        RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spaceParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        space.setGravity(Gravity.CENTER_HORIZONTAL);
        space.setLayoutParams(spaceParams);


        // Tablets add 20dp of side padding; both tablets and phones keep 8dp above and 4dp below.
        if (isTablet) {
            space.setPadding(DimenUtils.dpToPx(20), DimenUtils.dpToPx(8), DimenUtils.dpToPx(20), DimenUtils.dpToPx(4));
        } else {
            space.setPadding(0, DimenUtils.dpToPx(8), 0, DimenUtils.dpToPx(4));
        }

        if(CheckoutSession.getInstance().getBoolean("IS_PORTRAIT") || CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT") || CheckoutSession.getInstance().getBoolean("IS_TABLET")){
            final DividerView divider = new DividerView(context, true);
            RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            dividerParams.setMargins(DimenUtils.dpToPx(10), 0, DimenUtils.dpToPx(10), 0);
            // Id 1 is the anchor for the inner footer's BELOW rule.
            divider.setId(1);
            space.addView(divider, dividerParams);


            LinearLayout innerFooter = new LinearLayout(getContext());
            RelativeLayout.LayoutParams innerFooterParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerFooterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            innerFooterParams.addRule(RelativeLayout.BELOW, 1);
            innerFooter.setGravity(Gravity.CENTER_HORIZONTAL);

            space.addView(innerFooter, innerFooterParams);



            this.logoView = new ImageView(getContext());
            AccountDetails accountDetails = CheckoutSession.getInstance().getCustomer();

            // The logo follows the account type by exact string match: two specific type values
            // get their own images, and a missing customer, a null type or any other value gets
            // the default image.
            if(accountDetails!=null && accountDetails.getAccountType()!=null && accountDetails.getAccountType().equals("AndroidTapp")){
                logoView.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_footer_tapp));
            } else if(accountDetails!=null && accountDetails.getAccountType()!=null && accountDetails.getAccountType().equals("Payoneer")){
                logoView.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_footer_payoneer));
            } else {
                logoView.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_footer));
            }

            // A tap disables the logo and opens the loading screen through FooterClickListener.
            logoView.setOnClickListener(new FooterClickListener(this));

            LinearLayout.LayoutParams imageParams = null;
            // Tablets show the logo at 400 by 50 dp, phones at 280 by 39 dp.
            if(isTablet){
                imageParams = new LinearLayout.LayoutParams(DimenUtils.dpToPx(400), DimenUtils.dpToPx(50));
            } else {
                imageParams = new LinearLayout.LayoutParams(DimenUtils.dpToPx(280), DimenUtils.dpToPx(39));
            }

            innerFooter.addView(this.logoView, imageParams);

        } else {
            // Without the logo, the strip gets LinearLayout parameters 10dp tall, which replace
            // the RelativeLayout parameters set above.
            space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DimenUtils.dpToPx(10)));
        }

        // super.addView adds the single child to this horizontal LinearLayout, which the gravity
        // set next centers.
        super.addView(space);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

}
