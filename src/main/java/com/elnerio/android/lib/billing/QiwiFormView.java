/*
 * Builds the Qiwi details dialog that collects a phone number and email before payment.
 * createContentView lays out a header, a divider, a scrolling form, a pay button and a footer in a
 * RelativeLayout, chained together by view ids. The constructor then prefills the inputs from the
 * session's user details, or from the static savedFields map when the dialog is forced. Pressing
 * the pay button, or Done on the email field, runs QiwiSubmitClickListener, which validates the
 * inputs and records the Qiwi fund source. saveFields must be called before a forced recreation,
 * or the restore finds no values.
 */
package com.elnerio.android.lib.billing;

import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.DividerView;

import java.util.HashMap;
import java.util.Map;

public final class QiwiFormView extends CheckoutDialog
{
    /**
     * Assigned only in createContentView, and read by the constructor and by
     * QiwiSubmitClickListener.
     */
    EditText phoneInput;
    EditText emailInput;
    ActionButton payButton;

    /**
     * Static, so entered values outlive this dialog instance. saveFields replaces the whole map,
     * and the constructor reads it back only when forced is set.
     */
    private static Map savedFields;
    private static String phoneKey = "cell";
    private static String emailKey = "email";


    /**
     * Kept as a field so QiwiEditorActionListener can run the same submit logic as a button press.
     */
    View.OnClickListener payClickListener;

    public QiwiFormView()
    {
        super(CheckoutFlow.getInstance().getActivity());

        // This uses phoneInput and emailInput, which only createContentView assigns, so the
        // content must already exist once super returns.
        String phoneNumber = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("phoneNumber");
        String email = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("email");

        if(!MoneyFormat.isEmpty(phoneNumber))
            phoneInput.setText(phoneNumber);

        if(!MoneyFormat.isEmpty(email))
            emailInput.setText(email);

        //restore form state
        if (forced)
        {
            phoneInput.setText((CharSequence) savedFields.get(phoneKey));
            emailInput.setText((CharSequence) savedFields.get(emailKey));
        }
    }

    @Override
    protected final View createContentView()
    {
        // The tablet flag drives text sizes, padding and margins throughout this layout.
        boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");

        final RelativeLayout layout;
        layout = new RelativeLayout(getContext());
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                 LinearLayout.LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xffeeeeee);

        final HeaderView headerView = new HeaderView(getContext());
        // Fixed ids let the RelativeLayout rules below refer to the header, divider, pay button
        // and footer.
        headerView.setId(60);
        layout.addView(headerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final int padding = DimenUtils.dpToPx(10);
        final DividerView divider = new DividerView(getContext(), true);
        divider.setId(61);
        RelativeLayout.LayoutParams dividerParams;
        dividerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, 1);
        dividerParams.setMargins(padding, 0, padding, 0);
        dividerParams.addRule(RelativeLayout.BELOW, headerView.getId());
        layout.addView(divider, dividerParams);

        // Created before it is added, so its id can anchor the scroll view's ABOVE rule. The
        // scroll view then fills the space between the divider and the button.
        payButton = new ActionButton(getContext());
        payButton.setId(65);

        ScrollView scrollView;
        scrollView = new ScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);

        RelativeLayout.LayoutParams scrollViewLayoutParams;
        scrollViewLayoutParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollViewLayoutParams.addRule(RelativeLayout.BELOW, divider.getId());
        scrollViewLayoutParams.addRule(RelativeLayout.ABOVE, payButton.getId());

        layout.addView(scrollView, scrollViewLayoutParams);

        final LinearLayout content;
        content = new LinearLayout(getContext());
        RelativeLayout.LayoutParams contentLayoutParams;
        contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        content.setOrientation(LinearLayout.VERTICAL);

        // Tablets get 30dp side padding, with a 30dp top in portrait and 10dp top otherwise.
        // Phones use 10dp on three sides. Bottom padding is always 0.
        if(isTablet){
            content.setPadding(DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), 0);
            if(!CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
                content.setPadding(DimenUtils.dpToPx(30), padding, DimenUtils.dpToPx(30), 0);
            }
        }
        else{
            content.setPadding(padding,
                padding, padding, 0);
        }


        scrollView.addView(content, contentLayoutParams);

        //pay with qiwi design

        LinearLayout payWithQiwi = new LinearLayout(getContext());
        payWithQiwi.setOrientation(LinearLayout.HORIZONTAL);
        payWithQiwi.setGravity(Gravity.CENTER_VERTICAL);
        // A horizontal row that holds the intro text followed by the Qiwi logo, vertically
        // centred.
        content.addView(payWithQiwi, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView payWithText = new TextView(getContext());
        // right-align text for RTL languages
        if (CheckoutSession.getInstance().isRtlLanguage())
        {
            payWithText.setGravity(Gravity.RIGHT);
        }
        payWithText.setText(ResourceLoader.getString(R.string.pay_with_intro));
        payWithText.setTextColor(0xff221f1f);
        if(isTablet) {
            payWithText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        else{
            payWithText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        payWithQiwi.addView(payWithText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView qiwi = new ImageView(getContext());
        qiwi.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_qiwi_logo_s));
        // The logo is scaled into a fixed 60x30dp box, whatever the bitmap size.
        payWithQiwi.addView(qiwi, DimenUtils.dpToPx(60), DimenUtils.dpToPx(30));

        TextView instructions = new TextView(getContext());
        instructions.setText(ResourceLoader.getString(R.string.qiwi_instructions));
        LinearLayout.LayoutParams instructionsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // right-align text for RTL languages
        if (CheckoutSession.getInstance().isRtlLanguage())
        {
            instructions.setGravity(Gravity.RIGHT);
        }
        instructions.setTextColor(0xff221f1f);
        if(isTablet) {
            instructionsParams.setMargins(0, DimenUtils.dpToPx(15), 0, DimenUtils.dpToPx(15));
            instructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        else{
            instructionsParams.setMargins(0, DimenUtils.dpToPx(5), 0, DimenUtils.dpToPx(5));
            instructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        content.addView(instructions, instructionsParams);

        //end pay with qiwi design

        phoneInput = new EditText(getContext());

        //phone
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneInput.setHint(ResourceLoader.getString(R.string.cellphone_number));
        if(isTablet) {
            phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        }
        else{
            phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        // Caps typed input at 10 characters, separators included. Non-digits are stripped only at
        // submit, so "912-345-67" fits and later becomes "91234567".
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(10);
        phoneInput.setFilters(filterArray);

        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        content.addView(phoneInput, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        //email
        emailInput = new EditText(getContext());
        // Done here submits the form, while the phone field's Next only moves focus on to this
        // field.
        emailInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The listener reads payClickListener only when a key is pressed, so it does not matter
        // that the field is assigned further down.
        emailInput.setOnEditorActionListener(new QiwiEditorActionListener(this));
        emailInput.setHint(ResourceLoader.getString(R.string.email));

        LinearLayout.LayoutParams qiwiEmailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if(isTablet) {
            emailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            qiwiEmailParams.topMargin = DimenUtils.dpToPx(15);
        }
        else{
            emailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            qiwiEmailParams.topMargin = DimenUtils.dpToPx(8);
        }

        // The email variation only changes which soft keyboard is offered; whether the address is
        // valid is checked at submit.
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        content.addView(emailInput, qiwiEmailParams);

        final FooterView footerView = new FooterView(getContext());
        footerView.setId(63);

        payButton.setText(ResourceLoader.getString(R.string.next_button));

        RelativeLayout.LayoutParams payBtnLayoutParams;
        payBtnLayoutParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The button sits directly above the footer, which is pinned to the bottom, so the header
        // and button stay fixed while only the form scrolls.
        payBtnLayoutParams.addRule(RelativeLayout.ABOVE, footerView.getId());

        // Tablets get 30dp side margins and a 15dp gap above the button. Phones use 10dp sides, no
        // top gap and 5dp below.
        if(isTablet){
            payBtnLayoutParams.setMargins(DimenUtils.dpToPx(30),
                    DimenUtils.dpToPx(15),
                    DimenUtils.dpToPx(30), padding);
        }
        else{
            payBtnLayoutParams.setMargins(padding, 0, padding,
                    DimenUtils.dpToPx(5));
        }
        
        // Submitting validates the inputs and dismisses with result 1 only when the phone and
        // email both pass.
        payClickListener = new QiwiSubmitClickListener(this);
        payButton.setOnClickListener(payClickListener);

        layout.addView(payButton, payBtnLayoutParams);

        RelativeLayout.LayoutParams footerLayoutParams;
        footerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(footerView, footerLayoutParams);
        return layout;
    }

    /**
     * Snapshots the current input text into a fresh map, discarding any earlier snapshot. The
     * constructor replays it when forced.
     */
    public final void saveFields()
    {
        savedFields = new HashMap();
        savedFields.put(phoneKey, phoneInput.getText().toString());
        savedFields.put(emailKey, emailInput.getText().toString());
    }
}
