/*
 * Builds and runs the confirmation dialog shown after a payment. createContentView lays out a
 * header message chosen from session flags, a scrolling body with a check-marked title, and,
 * outside kiosk mode, a remember-me checkbox and a security button, then a finish button above a
 * footer. The constructor expects those views to exist once super returns, and wires the click
 * handler and a RememberMeListener, which mirrors the checkbox into the session and toggles the
 * two buttons. Finish and back either return to checkout or pass a RememberUserRequest to a
 * DismissTask, depending on kiosk mode and the checkbox. The static rememberChecked carries the
 * checkbox state from saveRememberChoice to the next forced instance.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.elnerio.android.lib.view.drawable.SecurityButtonDrawable;

public final class ThankYouPage extends CheckoutDialog implements View.OnClickListener {

    /**
     * Assigned only in createContentView and only outside kiosk mode, so it stays null in kiosk
     * mode and every use sits behind a KIOSK_MODE check. These three fields have no initializer,
     * so a value assigned while the superclass constructor runs is not reset afterwards.
     */
    private CheckBox rememberCheckBox;
    /**
     * Package-private so RememberMeListener can enable and disable it; its id 42 is the one
     * onClick matches.
     */
    ActionButton finishButton;
    /**
     * Null in kiosk mode; outside it, RememberMeListener keeps it enabled only while the checkbox
     * is checked.
     */
    Button enhanceSecurityButton;
    /**
     * Last remember-me choice, shared across instances.
     */
    private static boolean rememberChecked = true;

    public ThankYouPage() {
        super(CheckoutFlow.getInstance().getActivity());

        // finishButton is only assigned in createContentView, so this line needs the content view
        // built by the time super returns; it is the one button that exists in every mode.
        finishButton.setOnClickListener(this);

        if(!CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
            enhanceSecurityButton.setOnClickListener(this);
            CompoundButton.OnCheckedChangeListener listener = new RememberMeListener(this);
            rememberCheckBox.setOnCheckedChangeListener(listener);
            if (forced) {
                rememberCheckBox.setChecked(rememberChecked);
            }
            // setChecked notifies the listener only when the state changes, and the box starts
            // checked, so neither the first show nor restoring true would reach it. Calling it
            // directly applies the session flag and button states either way. After a real change
            // it simply repeats the same writes.
            listener.onCheckedChanged(rememberCheckBox, rememberCheckBox.isChecked());
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the ids set in createContentView; clicks from any other id fall through
        // and do nothing.
        switch (v.getId()) {
        // enhance security button
        case 41:
            // Reachable only outside kiosk mode, since this button and its click wiring exist only
            // there.
            dismissWithResult(3);
            break;
        // finish button
        case 42:
            // Kiosk mode has to be tested first: rememberCheckBox is null there, so the checkbox
            // test below would throw.
            if(CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
                new DismissTask(getContext(), this).execute(new RememberUserRequest(getContext(), false));
                return;
            }

            // An unchecked box sends the session flag, which RememberMeListener keeps equal to the
            // box, so it is false here; a checked box sends no request and returns to checkout.
            // With MANDATORY_PATTERN set, finish is disabled while checked, so that branch is
            // reached only without the flag.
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
        // In kiosk mode back behaves like finish, sending a false request through DismissTask
        // instead of the default back handling.
        if(CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
            new DismissTask(getContext(), this).execute(new RememberUserRequest(getContext(), false));
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected View createContentView() {

        // Read once per build; KIOSK_MODE must agree with what the constructor and handlers read
        // later, because it decides whether the checkbox and security button exist at all.
        final boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
        final boolean isKiosk = CheckoutSession.getInstance().getBoolean("KIOSK_MODE");

        Context context = getContext();
        RelativeLayout parent = new RelativeLayout(context);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        parentParams.gravity = Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(parentParams);
        parent.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.setBackgroundColor(0xffEEEEEE);

        // 10dp converted to pixels, reused for most paddings and margins below.
        int margin = DimenUtils.dpToPx(10);

        TextView upperTextView;

        boolean authorize = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");

        upperTextView = new TextView(context);
        // Ids are set before any rule refers to them, because RelativeLayout rules and onClick
        // locate views by id; 60 to 64, 41 and 42 must stay distinct here.
        upperTextView.setId(60);

        String status = CheckoutSession.getInstance().getString("PAYMENT_STATUS");

        // Header text precedence: authorize, then a Pending or TPCPending status, then a
        // subscription, Valid or not, then the default. Example: IS_AUTHORIZE true with status
        // Pending shows the authorize text; a null status skips only the pending test.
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
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            upperTextView.setPadding(DimenUtils.dpToPx(30), margin, DimenUtils.dpToPx(30), margin);
        } else {
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            upperTextView.setPadding(margin, margin, margin, margin);
        }

        upperTextView.setTextColor(0xFF221F1F);
        // With no relative rules the header sits at the top of parent; divider and scroll area are
        // chained below it by id.
        parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if(CheckoutSession.getInstance().isRtlLanguage())
            upperTextView.setGravity(Gravity.RIGHT);
        parent.addView(upperTextView, parentParams);

        DividerView divider = new DividerView(getContext(), true);
        divider.setId(61);
        // A one-pixel line inset by margin on each side, placed directly under the header.
        RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1);
        childParams.setMargins(margin, 0, margin, 0);
        childParams.addRule(RelativeLayout.BELOW, upperTextView.getId());
        parent.addView(divider, childParams);

        finishButton = new ActionButton(getContext());
        // The id is set now, although the button is added near the end, because the scroll view's
        // ABOVE rule needs it; rules resolve ids at layout time, so adding the view later still
        // works.
        finishButton.setId(42);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Between the divider and the finish button, the scroll view takes all remaining height.
        childParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        childParams.addRule(RelativeLayout.BELOW, divider.getId());
        childParams.addRule(RelativeLayout.ABOVE, finishButton.getId());
        childParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        childParams.topMargin = margin;
        parent.addView(scrollView, childParams);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = DimenUtils.dpToPx(5);

        // A ScrollView holds one child, so every body view below goes into this RelativeLayout.
        scrollView.addView(layout, layoutParams);


        TextView lowerTextView = new TextView(context);
        lowerTextView.setId(62);
        lowerTextView.setText(ResourceLoader.getString(R.string.thank_you_title));
        lowerTextView.setTextColor(0xFF221F1F);

        RelativeLayout.LayoutParams lowerTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // 40sp only on a tablet in portrait; phones and landscape tablets get 28sp.
        if(isTablet && CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
            lowerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        }
        else {
            lowerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        }
        lowerTextView.setTypeface(Typeface.DEFAULT_BOLD);

        // The check mark is scaled to 28 by 25 dp in pixels, with filtering, before being attached
        // beside the title.
        BitmapDrawable checkMark = new BitmapDrawable(Bitmap.createScaledBitmap(
                        ResourceLoader.getBitmap(R.drawable.zooz_checkmark) , DimenUtils.dpToPx(28), DimenUtils.dpToPx(25), true));

        // In RTL the mark goes left of the text with a right margin; otherwise right of the text
        // with a left margin.
        if(CheckoutSession.getInstance().isRtlLanguage()) {
            lowerTextView.setCompoundDrawablesWithIntrinsicBounds(checkMark, null, null, null);
            lowerTextParams.rightMargin = margin;
        }
        else {
            lowerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, checkMark, null);
            lowerTextParams.leftMargin = margin;
        }
        lowerTextView.setCompoundDrawablePadding(DimenUtils.dpToPx(5));

        lowerTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lowerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(lowerTextView, lowerTextParams);

        // Skipping this block in kiosk mode leaves rememberCheckBox and enhanceSecurityButton
        // null.
        if(!isKiosk) {
            LinearLayout rememberMeLayout = new LinearLayout(context);
            rememberMeLayout.setOrientation(LinearLayout.HORIZONTAL);
            rememberMeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            rememberMeLayout.setId(64);
            RelativeLayout.LayoutParams rememberMeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Row margins: tablets 35dp sides with 10dp top and 20dp bottom, phone portrait 23dp
            // sides and 10dp top and bottom, phone landscape 90dp sides and no vertical margin.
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

            // Width 0 with weight 1 lets the label take whatever width the checkbox leaves.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textParams.gravity = Gravity.CENTER_VERTICAL;
            rememberCheckBox = new CheckBox(context);
            rememberCheckBox.setChecked(true);
            LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            checkboxParams.gravity = Gravity.CENTER_VERTICAL;

            // RTL adds the label first and the box second, with its margin on the left, so the box
            // ends up on the right edge.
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

            enhanceSecurityButton = new Button(getContext());

            enhanceSecurityButton.setBackgroundDrawable(new SecurityButtonDrawable());
            enhanceSecurityButton.setId(41);
            enhanceSecurityButton.setText(ResourceLoader.getString(R.string.enhance_security_btn));

            if (isTablet) {
                enhanceSecurityButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            } else {
                enhanceSecurityButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            // States are matched in order, so a pressed, enabled button shows white rather than
            // the enabled blue.
            enhanceSecurityButton.setTextColor(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_enabled}
            }, new int[]{
                    0xFFFFFFFF,
                    0xFF29A8DC
            }));
            enhanceSecurityButton.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams buttonParams = null;

            // Tablet button 350 by 120 dp, phone 239 by 71 dp, each with a wider left than right
            // padding.
            if (isTablet) {
                buttonParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(350), DimenUtils.dpToPx(120));
                enhanceSecurityButton.setPadding(DimenUtils.dpToPx(95), 0, DimenUtils.dpToPx(85), 0);
            } else {
                enhanceSecurityButton.setPadding(DimenUtils.dpToPx(44), 0, DimenUtils.dpToPx(35), 0);
                buttonParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(239), DimenUtils.dpToPx(71));
            }

            // Placed under the remember-me row, which is why that row received id 64.
            buttonParams.addRule(RelativeLayout.BELOW, rememberMeLayout.getId());
            buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(enhanceSecurityButton, buttonParams);
        }

        FooterView footerView = new FooterView(getContext());
        footerView.setId(63);
        childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(isTablet) {
            childParams.setMargins(DimenUtils.dpToPx(30), margin, DimenUtils.dpToPx(30), DimenUtils.dpToPx(5));
        } else {
            childParams.setMargins(margin, margin, margin, DimenUtils.dpToPx(5));
        }
        // Finish sits above the footer and the footer is pinned to the bottom, closing the stack
        // header, divider, scroll area, finish, footer.
        childParams.addRule(RelativeLayout.ABOVE, footerView.getId());
        finishButton.setText(ResourceLoader.getString(R.string.finish));
        parent.addView(finishButton, childParams);

        childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        childParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(footerView, childParams);

        return parent;
    }

    /**
     * Copies the box into the static rememberChecked, which the constructor reads only when
     * forced; in kiosk mode there is no box, so the stored value is kept.
     */
    public void saveRememberChoice() {
        if(!CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
            rememberChecked = rememberCheckBox.isChecked();
        }
    }
}
