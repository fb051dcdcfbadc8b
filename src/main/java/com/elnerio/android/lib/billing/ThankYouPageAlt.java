/*
 * Builds and runs a variant of the post-payment confirmation dialog with no scroll view and no
 * security button. createContentView fills the area between a header and a finish button with a
 * check-marked title and, outside kiosk mode, a remember-me checkbox. The constructor expects
 * those views to exist once super returns, then wires the finish click and a RememberMeAltListener
 * that writes the checkbox state into the session. Finish and back either return to checkout or
 * pass a RememberUserRequest to a DismissTask, depending on kiosk mode and the checkbox.
 * saveRememberChoice stores the checkbox in a static of this class, separate from ThankYouPage's,
 * for the next forced instance.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.DismissTask;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.enums.PaymentStatus;
import com.elnerio.android.lib.model.enums.SubscriptionStatus;
import com.elnerio.android.lib.request.RememberUserRequest;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.DividerView;

public final class ThankYouPageAlt extends CheckoutDialog implements View.OnClickListener {

    /**
     * Both are assigned only in createContentView, the checkbox only outside kiosk mode; with no
     * initializers, values assigned while the superclass constructor runs are kept.
     */
    private ActionButton finishButton;
    private CheckBox rememberCheckBox;

    /**
     * Last remember-me choice, shared across instances.
     */
    private static boolean rememberChecked = true;

    public ThankYouPageAlt() {
        super(CheckoutFlow.getInstance().getActivity());

        // finishButton exists only after createContentView, so this needs the content view built
        // by the time super returns.
        finishButton.setOnClickListener(this);

        if(!CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
            // The listener writes the session flag only on a real state change, and nothing calls
            // it directly here. Example: not forced, the box stays checked and the flag is not
            // written by this class; forced with rememberChecked false, setChecked(false) changes
            // the state and the listener writes false.
            rememberCheckBox.setOnCheckedChangeListener(new RememberMeAltListener(this));
            if (forced) {
                rememberCheckBox.setChecked(rememberChecked);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Only the finish button's id 51 is handled; other ids do nothing.
        switch (v.getId()) {
        // finish button
        case 51:
            // Kiosk mode is tested first because rememberCheckBox is null there.
            if(CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
                new DismissTask(getContext(), this).execute(new RememberUserRequest(getContext(), false));
                return;
            }

            // The box can only be unchecked through a change, and each change wrote its state into
            // the session, so the flag sent here is false; a checked box returns to checkout with
            // no request. Finish is never disabled in this class, so both branches are reachable.
            if (!rememberCheckBox.isChecked()) {
                new DismissTask(getContext(), this).execute(new RememberUserRequest(getContext(), CheckoutSession.getInstance().getBoolean("REMEMBER_USER_DETAILS")));
            } else {
                dismissToCheckout();
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // In kiosk mode back mirrors finish, sending a false request instead of the default back
        // handling.
        if(CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
            new DismissTask(getContext(), this).execute(new RememberUserRequest(getContext(), false));
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected View createContentView() {

        // KIOSK_MODE is read inline further down and must agree with the constructor's reading,
        // since it decides whether the checkbox exists.
        final boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");

        Context context = getContext();
        RelativeLayout parent = new RelativeLayout(context);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        parentParams.gravity = Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(parentParams);
        parent.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.setBackgroundColor(0xffEEEEEE);

        int margin = DimenUtils.dpToPx(10);

        TextView upperTextView;

        boolean authorize = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");

        upperTextView = new TextView(context);
        // Ids are set before rules use them; RelativeLayout resolves BELOW and ABOVE by id.
        upperTextView.setId(60);

        String status = CheckoutSession.getInstance().getString("PAYMENT_STATUS");

        // Header precedence: authorize, then a Pending or TPCPending status, then a subscription,
        // Valid or not, then the default; a null status skips only the pending test.
        if(authorize) {
            upperTextView.setText(ResourceLoader.getString(R.string.thank_you_text_authorize));
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        else if(status != null
                && (status.equals(PaymentStatus.Pending.name()) || status.equals(PaymentStatus.TPCPending.name())))
        {
            upperTextView.setText(ResourceLoader.getString(R.string.thank_you_pending));
        }
        else if(CheckoutSession.getInstance().getSubscription() != null) {
            if(CheckoutSession.getInstance().getSubscription().getSubscriptionStatus() == SubscriptionStatus.Valid) {
                upperTextView.setText(ResourceLoader.getString(R.string.thank_you_subscription));
                upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            }
            else {
                upperTextView.setText(ResourceLoader.getString(R.string.thank_you_subscription_pending));
                upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }
        else {
            upperTextView.setText(ResourceLoader.getString(R.string.thank_you_text));
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        // Final size and padding depend on device class alone: 24sp with 30dp sides on tablets,
        // 18sp with 10dp all round otherwise.
        if (isTablet) {
            upperTextView.setPadding(DimenUtils.dpToPx(30), margin, DimenUtils.dpToPx(30), margin);
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        } else {
            upperTextView.setPadding(margin, margin, margin, margin);
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        upperTextView.setTextColor(0xFF221F1F);
        // No rules, so the header sits at the top and the other views are placed relative to it.
        parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if(CheckoutSession.getInstance().isRtlLanguage())
            upperTextView.setGravity(Gravity.RIGHT);
        parent.addView(upperTextView, parentParams);

        DividerView divider = new DividerView(getContext(), true);
        divider.setId(61);
        RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1);
        childParams.setMargins(margin, 0, margin, 0);
        childParams.addRule(RelativeLayout.BELOW, upperTextView.getId());
        parent.addView(divider, childParams);

        // Id 51 is also written as a literal in the content area's ABOVE rule and in onClick; all
        // three must change together.
        finishButton = new ActionButton(getContext());
        finishButton.setId(51);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER);

        // The content area spans from the divider to the finish button at its own wrapped height,
        // with no ScrollView around it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, divider.getId());
        layoutParams.topMargin = DimenUtils.dpToPx(5);
        layoutParams.addRule(RelativeLayout.ABOVE, 51);

        parent.addView(layout, layoutParams);


        TextView lowerTextView = new TextView(context);
        lowerTextView.setId(62);
        lowerTextView.setText(ResourceLoader.getString(R.string.thank_you_title));
        lowerTextView.setTextColor(0xFF221F1F);

        RelativeLayout.LayoutParams lowerTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // Tablets in portrait get 40sp; everything else gets 28sp plus a 20dp top margin.
        if(isTablet && CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
            lowerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        }
        else {
            lowerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            lowerTextParams.topMargin = DimenUtils.dpToPx(20);
        }
        lowerTextView.setTypeface(Typeface.DEFAULT_BOLD);

        BitmapDrawable checkMark = new BitmapDrawable(Bitmap.createScaledBitmap(
                ResourceLoader.getBitmap(R.drawable.zooz_checkmark) , DimenUtils.dpToPx(28), DimenUtils.dpToPx(25), true));

        // In RTL the check mark goes left of the text with a right margin; otherwise right with a
        // left margin.
        if(CheckoutSession.getInstance().isRtlLanguage()) {
            lowerTextView.setCompoundDrawablesWithIntrinsicBounds(checkMark, null, null, null);
            lowerTextParams.rightMargin = DimenUtils.dpToPx(10);
        }
        else {
            lowerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, checkMark, null);
            lowerTextParams.leftMargin = DimenUtils.dpToPx(10);
        }
        lowerTextView.setCompoundDrawablePadding(DimenUtils.dpToPx(5));

        lowerTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(lowerTextView, lowerTextParams);

        // Skipped in kiosk mode, leaving rememberCheckBox null.
        if(!CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
            LinearLayout rememberMeLayout = new LinearLayout(context);
            rememberMeLayout.setOrientation(LinearLayout.HORIZONTAL);
            // This row gets no id since nothing is positioned relative to it; its children are
            // centred both ways.
            rememberMeLayout.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams rememberMeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Margins: tablets 35dp sides with 10dp top and 20dp bottom, phone portrait 23dp sides
            // and 10dp vertical, phone landscape 90dp sides and none vertical.
            if (isTablet) {
                rememberMeParams.setMargins(DimenUtils.dpToPx(35), margin, DimenUtils.dpToPx(35), DimenUtils.dpToPx(20));
            } else {
                if (CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
                    rememberMeParams.setMargins(DimenUtils.dpToPx(23), margin,  DimenUtils.dpToPx(23), margin);
                } else {
                    rememberMeParams.setMargins(DimenUtils.dpToPx(90), 0, DimenUtils.dpToPx(90), 0);
                }
            }
            rememberMeParams.addRule(RelativeLayout.BELOW, lowerTextView.getId());
            rememberMeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            layout.addView(rememberMeLayout, rememberMeParams);

            TextView textView = new TextView(context);

            if (isTablet) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            textView.setTextColor(0xFF221F1F);

            if (authorize) {
                textView.setText(ResourceLoader.getString(R.string.remember_me_authorize));
            } else {
                textView.setText(ResourceLoader.getString(R.string.remember_me));
            }

            // Width 0 with weight 1 lets the label fill what the checkbox leaves.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textParams.gravity = Gravity.CENTER_VERTICAL;

            rememberCheckBox = new CheckBox(context);
            rememberCheckBox.setChecked(true);
            LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            checkboxParams.gravity = Gravity.CENTER_VERTICAL;

            // RTL puts the label first and the box last with a left margin, so the box sits on the
            // right edge.
            if(CheckoutSession.getInstance().isRtlLanguage()) {
                checkboxParams.leftMargin = margin;
                textView.setGravity(Gravity.RIGHT);
                rememberMeLayout.addView(textView, textParams);
                rememberMeLayout.addView(rememberCheckBox, checkboxParams);
            }
            else {
                checkboxParams.rightMargin = margin;
                rememberMeLayout.addView(rememberCheckBox, checkboxParams);
                rememberMeLayout.addView(textView, textParams);
            }
        }

        FooterView footerView = new FooterView(getContext());
        footerView.setId(63);
        childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(isTablet) {
            childParams.setMargins(DimenUtils.dpToPx(30), margin, DimenUtils.dpToPx(30), DimenUtils.dpToPx(5));
        } else {
            childParams.setMargins(margin, margin, margin, DimenUtils.dpToPx(5));
        }
        // Finish sits above the footer, which is pinned to the parent's bottom, bounding the
        // content area from below.
        childParams.addRule(RelativeLayout.ABOVE, footerView.getId());
        finishButton.setText(ResourceLoader.getString(R.string.finish));
        parent.addView(finishButton, childParams);

        childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        childParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(footerView, childParams);

        return parent;
    }

    /**
     * Stores the box state for the next forced instance of this class; kiosk mode has no box, so
     * the stored value stays as it was.
     */
    public void saveRememberChoice() {
        if(!CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
            rememberChecked = rememberCheckBox.isChecked();
        }
    }
}
