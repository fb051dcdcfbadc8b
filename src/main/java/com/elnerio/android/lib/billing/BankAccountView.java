/*
 * Builds a dialog form for a German bank account: a header, a divider, a scrolling column with
 * instructions and four text fields, a submit button and a footer. The fields and the submit
 * button are package-visible because BankAccountSubmitListener reads and validates the fields and
 * FocusRequestListener moves focus to the button. The constructor can prefill the fields from the
 * session's selected fund source or from a static map filled by saveValues, so saveValues must run
 * on an earlier instance before a later one restores from it. Every field object must already
 * exist when the constructor body sets text on it.
 */
package com.elnerio.android.lib.billing;

import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.Country;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.DividerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for entering the bank account details of an Elv fund source.
 */
public final class BankAccountView extends CheckoutDialog {

    /**
     * Created in createContentView and read by BankAccountSubmitListener on submit.
     */
    EditText accountHolderField;
    EditText accountNumberField;
    EditText bankNumberField;
    EditText bankCountryField;
    ActionButton submitButton;

    /**
     * Static, so all instances share one snapshot: each saveValues call replaces the whole map,
     * and a later instance reads whatever the last call stored.
     */
    private static Map savedValues;
    private static String KEY_ACCOUNT_HOLDER = "accountHolder";
    private static String KEY_ACCOUNT_NUMBER = "accountNumber";
    private static String KEY_BANK_NUMBER = "bankNumber";
    private static String KEY_BANK_COUNTRY = "bankCountry";

    /**
     * With restore set, an ElvFundSource stored under SELECTED_FUND_SOURCE refills the holder,
     * account number and bank number; the country field keeps the Germany text set while the
     * layout is built.
     */
    public BankAccountView(boolean restore) {
        super(CheckoutFlow.getInstance().getActivity());
        if(restore) {
            FundSource fs = (FundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
            // A stored value of any other FundSource type, or no value, is ignored and the fields
            // stay empty.
            if(fs != null && fs instanceof ElvFundSource) {
                ElvFundSource efs = (ElvFundSource)fs;
                this.accountHolderField.setText(efs.getAccountHolder());
                this.accountNumberField.setText(efs.getAccountNumber());
                this.bankNumberField.setText(efs.getBankNumber());

            }
        }
        // This branch runs after the restore branch, so when both apply, the values from
        // saveValues overwrite those taken from the session.
        if (forced) {
            accountHolderField.setText((CharSequence)savedValues.get(KEY_ACCOUNT_HOLDER));
            accountNumberField.setText((CharSequence)savedValues.get(KEY_ACCOUNT_NUMBER));
            bankCountryField.setText((CharSequence)savedValues.get(KEY_BANK_COUNTRY));
            bankNumberField.setText((CharSequence)savedValues.get(KEY_BANK_NUMBER));
        }
    }

    @Override
    protected View createContentView() {
        // Tablet mode widens padding and margins and enlarges the text throughout; phones get the
        // smaller values.
        final boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mainLayout.setLayoutParams(params);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        final int bgColor = 0xffeeeeee;
        mainLayout.setBackgroundColor(bgColor);

        HeaderView headerView = new HeaderView(getContext());
        // Fixed ids let the RelativeLayout rules below refer to sibling views: the divider sits
        // below 60, the scroll view sits below 61 and above 65, and the submit button sits above
        // 63.
        headerView.setId(60);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(headerView, layoutParams);

        final int padding = DimenUtils.dpToPx(10);

        final DividerView dividerView = new DividerView(getContext(), true);
        dividerView.setId(61);
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(padding, 0, padding, 0);
        dividerParams.addRule(RelativeLayout.BELOW, headerView.getId());
        mainLayout.addView(dividerView, dividerParams);

        // The submit button is created here, before it is configured, so its id 65 already exists
        // for the scroll view's ABOVE rule; it is added to the layout only later.
        submitButton = new ActionButton(getContext());
        submitButton.setId(65);

        final ScrollView bankFormScrollView = new ScrollView(getContext());
        bankFormScrollView.setVerticalScrollBarEnabled(true);
        bankFormScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The scroll view is pinned between the divider and the submit button and takes whatever
        // height they leave, so the fields scroll while the button and footer stay in view.
        RelativeLayout.LayoutParams scrollOverlayParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollOverlayParams.addRule(RelativeLayout.BELOW, dividerView.getId());
        scrollOverlayParams.addRule(RelativeLayout.ABOVE, submitButton.getId());
        mainLayout.addView(bankFormScrollView, scrollOverlayParams);

        LinearLayout scrollOverlayChild = new LinearLayout(getContext());
        RelativeLayout.LayoutParams scrollChildParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollOverlayChild.setOrientation(LinearLayout.VERTICAL);

        // Tablet padding is 30dp on the sides. The top is 30dp in portrait but drops to the shared
        // 10dp padding in landscape, because the second call replaces the first.
        if (isTablet) {
            scrollOverlayChild.setPadding(DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), 0);

            if (!CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
                scrollOverlayChild.setPadding(DimenUtils.dpToPx(30), padding, DimenUtils.dpToPx(30), 0);
            }
        } else {
            scrollOverlayChild.setPadding(padding, padding, padding, 0);
        }
        bankFormScrollView.addView(scrollOverlayChild, scrollChildParams);

        TextView instructions = new TextView(getContext());
        // Right gravity aligns the instructions to the right for right-to-left languages;
        // otherwise the TextView's default gravity applies.
        if (CheckoutSession.isRtlLanguage()) {
            instructions.setGravity(Gravity.RIGHT);
        }
        instructions.setText(ResourceLoader.getString(R.string.elv_instructions));
        instructions.setTextColor(0xff221f1f);
        if (isTablet) {
            instructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            instructions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        scrollOverlayChild.addView(instructions, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);



        accountHolderField = new EditText(getContext());
        // NEXT on the editable fields moves the keyboard on to the next field. Only the bank
        // number field uses DONE, because the country field after it is disabled.
        accountHolderField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        accountHolderField.setHint(ResourceLoader.getString(R.string.elv_account_holder));
        if (isTablet) {
            accountHolderField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        } else {
            accountHolderField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        accountHolderField.setInputType(InputType.TYPE_CLASS_TEXT);

        scrollOverlayChild.addView(accountHolderField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);



        accountNumberField = new EditText(getContext());
        accountNumberField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        accountNumberField.setHint(ResourceLoader.getString(R.string.elv_account_number));

        LinearLayout.LayoutParams accountNumberFieldLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isTablet) {
            accountNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            accountNumberFieldLayoutParams.topMargin = DimenUtils.dpToPx(15);
        } else {
            accountNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            accountNumberFieldLayoutParams.topMargin = DimenUtils.dpToPx(8);
        }
        // The numeric input type brings up the number keypad for the account number; the bank
        // number field does the same.
        accountNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);

        scrollOverlayChild.addView(accountNumberField, accountNumberFieldLayoutParams);



        bankNumberField = new EditText(getContext());
        bankNumberField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        bankNumberField.setHint(ResourceLoader.getString(R.string.elv_bank_number));
        LinearLayout.LayoutParams bankNumberLayoutField = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isTablet) {
            bankNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            bankNumberLayoutField.topMargin = DimenUtils.dpToPx(15);
        } else {
            bankNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bankNumberLayoutField.topMargin = DimenUtils.dpToPx(8);
        }
        bankNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);

        scrollOverlayChild.addView(bankNumberField, bankNumberLayoutField);



        bankCountryField = new EditText(getContext());
        // When the country field gains focus, FocusRequestListener hands focus straight to the
        // submit button.
        bankCountryField.setOnFocusChangeListener(new FocusRequestListener(this));
        bankCountryField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        bankCountryField.setHint(ResourceLoader.getString(R.string.elv_bank_country));

        LinearLayout.LayoutParams bankCountryLayoutField = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isTablet) {
            bankCountryField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            bankCountryLayoutField.topMargin = DimenUtils.dpToPx(15);
        } else {
            bankCountryField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bankCountryLayoutField.topMargin = DimenUtils.dpToPx(8);
        }
        bankCountryField.setInputType(InputType.TYPE_CLASS_TEXT);

        scrollOverlayChild.addView(bankCountryField, bankCountryLayoutField);

        // The country is fixed to Germany: the field shows its display name and is disabled, and
        // BankAccountSubmitListener stores Germany's code whatever this text says.
        bankCountryField.setText(Country.Germany.getDisplayName());
        bankCountryField.setEnabled(false);

        FooterView footerView = new FooterView(getContext());
        footerView.setId(63);

        submitButton.setText(ResourceLoader.getString(R.string.next_button));
        RelativeLayout.LayoutParams submitButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The submit button sits directly above the footer, which is aligned to the parent's
        // bottom, so the button stays at the bottom of the dialog.
        submitButtonParams.addRule(RelativeLayout.ABOVE, footerView.getId());

        if (isTablet) {
            submitButtonParams.setMargins(DimenUtils.dpToPx(30), DimenUtils.dpToPx(15), DimenUtils.dpToPx(30), padding);
        } else {
            submitButtonParams.setMargins(padding, 0, padding, DimenUtils.dpToPx(5));
        }
        // The listener holds this dialog and reads its fields when the button is clicked.
        submitButton.setOnClickListener(new BankAccountSubmitListener(this));
        mainLayout.addView(submitButton, submitButtonParams);


        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(footerView, footerParams);

        return mainLayout;
    }

    /**
     * Copies the current text of all four fields, including the fixed country, into a fresh static
     * map. A BankAccountView built afterwards with forced set fills its fields from this map.
     */
    public void saveValues(){
        savedValues = new HashMap();
        savedValues.put(KEY_ACCOUNT_NUMBER, accountNumberField.getText().toString());
        savedValues.put(KEY_BANK_COUNTRY, bankCountryField.getText().toString());
        savedValues.put(KEY_BANK_NUMBER, bankNumberField.getText().toString());
        savedValues.put(KEY_ACCOUNT_HOLDER, accountHolderField.getText().toString());
    }

}
