/*
 * Builds a scrollable dialog where the payer enters first and last name, state, city, zip code and
 * e-mail, then goes on with a next button or the keyboard's Done action. Each new form pre-fills
 * its fields from the checkout session's user attributes. When the dialog is rebuilt with forced
 * set, the values that saveFields stored in a static map replace those instead. Both the
 * constructor body and saveFields read the six input fields, which only createContentView assigns,
 * so the view must be built before either runs.
 */
package com.elnerio.android.lib.billing;

import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

/**
 * Collects the payer's name, billing address and e-mail through a scroll view.
 */
public final class BillingAddressForm extends CheckoutDialog {

    /**
     * The six input fields are assigned only in createContentView and are read by the constructor
     * and by saveFields, so both depend on the view already existing.
     */
    EditText firstNameField;
    EditText lastNameField;
    EditText zipField;
    EditText emailField;
    EditText stateField;
    EditText cityField;
    ActionButton nextButton;
    /**
     * Holds the SubmitFormListener set on nextButton, so the same listener object stays reachable
     * from the form after the view is built.
     */
    View.OnClickListener nextClickListener;

    /**
     * Instance initializers run after the superclass constructor returns and before the
     * constructor body, so these six values are read from the session each time a form is created.
     * A missing attribute gives null, and an attribute holding a non-String value makes the cast
     * throw ClassCastException.
     */
    String savedFirstName = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("firstName");
    String savedEmail = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("email");
    String savedLastName = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("lastName");
    String savedZip = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("billing.zip");
    String savedState = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("billing.state");
    String savedCity = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("billing.city");

    /**
     * Creates the billing address form, pre-filled with the values already known.
     */
    public BillingAddressForm() {
        // The field references below need createContentView to have run by the time super returns,
        // since it is the only place in this class that assigns them.
        super(CheckoutFlow.getInstance().getActivity());
        // In case user has entered his details already
        if (!MoneyFormat.isEmpty(savedFirstName)) {
            firstNameField.setText(savedFirstName);
        }
        if (!MoneyFormat.isEmpty(savedEmail)) {
            emailField.setText(savedEmail);
        }
        if (!MoneyFormat.isEmpty(savedLastName)) {
            lastNameField.setText(savedLastName);
        }
        if (!MoneyFormat.isEmpty(savedZip)) {
            zipField.setText(savedZip);
        }
        if (!MoneyFormat.isEmpty(savedState)) {
            stateField.setText(savedState);
        }
        if (!MoneyFormat.isEmpty(savedCity)) {
            cityField.setText(savedCity);
        }
        // A rebuild (rotation) shows what was typed, as saveFields kept it.
        if (forced) {
            // This branch runs after the session values, so typed text wins: with a saved first
            // name Ann and Bob typed before rotation, the field shows Bob. Only saveFields fills
            // formData, so it must have run on an earlier instance before a forced rebuild.
            firstNameField.setText((CharSequence) formData.get(firstNameKey));
            lastNameField.setText((CharSequence) formData.get(lastNameKey));
            zipField.setText((CharSequence) formData.get(zipKey));
            emailField.setText((CharSequence) formData.get(emailKey));
            stateField.setText((CharSequence) formData.get(stateKey));
            cityField.setText((CharSequence) formData.get(cityKey));
        }
    }

    /**
     * Creates and returns the contents of the dialog.
     *
     * @return the contents of the dialog
     */
    @Override
    protected final View createContentView() {
        // isTablet selects larger sizes throughout, for example 21sp against 15sp for the inputs
        // and 16sp against 14sp for the heading.
        boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
        int padding = DimenUtils.dpToPx(10);
        // The root stacks header, top divider, scroll view, next button and footer. The footer is
        // pinned to the bottom and the button sits above it. The scroll view fills the space
        // between the divider and the button, so the form scrolls while the button stays visible.
        RelativeLayout layout = new RelativeLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xffeeeeee);
        HeaderView header = new HeaderView(getContext());
        // The RelativeLayout rules below find siblings by these ids, so they must stay distinct.
        header.setId(60);
        LayoutParams headerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.addView(header, headerParams);
        DividerView dividerTop = new DividerView(getContext(), true);
        dividerTop.setId(61);
        // A 1-pixel-high divider under the header, inset on both sides by padding.
        RelativeLayout.LayoutParams paramsDividerTop = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
        paramsDividerTop.setMargins(padding, 0, padding, 0);
        paramsDividerTop.addRule(RelativeLayout.BELOW, header.getId());
        layout.addView(dividerTop, paramsDividerTop);
        // Created here and added only near the end, because the scroll view's ABOVE rule needs
        // this button's id before the scroll view is added.
        nextButton = new ActionButton(getContext());
        nextButton.setId(65);
        ScrollView scroll = new ScrollView(getContext());
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        RelativeLayout.LayoutParams paramsScroll;
        // Only the width and height of the wrapped params matter, since they carry no margins.
        paramsScroll = new RelativeLayout.LayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        paramsScroll.addRule(RelativeLayout.BELOW, dividerTop.getId());
        paramsScroll.addRule(RelativeLayout.ABOVE, nextButton.getId());
        layout.addView(scroll, paramsScroll);
        LinearLayout form = new LinearLayout(getContext());
        RelativeLayout.LayoutParams formParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        form.setOrientation(LinearLayout.VERTICAL);
        // Tablets get 30dp side padding. The top is 30dp in portrait, but when IS_PORTRAIT is
        // false the second setPadding overrides it with padding. Phones use padding on three
        // sides, and in all cases the bottom is 0.
        if (isTablet) {
            form.setPadding(DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), 0);
            if (!CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
                form.setPadding(DimenUtils.dpToPx(30), padding, DimenUtils.dpToPx(30), 0);
            }
        } else {
            form.setPadding(padding, padding, padding, 0);
        }
        scroll.addView(form, formParams);
        LinearLayout labelLayout = new LinearLayout(getContext());
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        labelLayout.setGravity(Gravity.CENTER_VERTICAL);
        form.addView(labelLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        TextView label = new TextView(getContext());
        // In right-to-left languages the heading is right-aligned; otherwise it keeps the default
        // gravity.
        if (CheckoutSession.getInstance().isRtlLanguage()) {
            label.setGravity(Gravity.RIGHT);
        }
        label.setText(ResourceLoader.getString(R.string.user_info));
        label.setTextColor(0xff221f1f);
        if (isTablet) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        labelLayout.addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Fields are added as first name, last name, state, city, zip, e-mail, and every field but
        // the e-mail requests the Next action.
        firstNameField = new EditText(getContext());
        firstNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        firstNameField.setHint(ResourceLoader.getString(R.string.first_name));
        if (isTablet) {
            firstNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        } else {
            firstNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        firstNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        firstNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        form.addView(firstNameField, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        lastNameField = new EditText(getContext());
        lastNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        lastNameField.setHint(ResourceLoader.getString(R.string.last_name));
        if (isTablet) {
            lastNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        } else {
            lastNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        lastNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        lastNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        form.addView(lastNameField, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        stateField = new EditText(getContext());
        stateField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        stateField.setHint(ResourceLoader.getString(R.string.state));
        if (isTablet) {
            stateField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        } else {
            stateField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        stateField.setInputType(InputType.TYPE_CLASS_TEXT);
        stateField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        form.addView(stateField, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        cityField = new EditText(getContext());
        cityField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        cityField.setHint(ResourceLoader.getString(R.string.city));
        if (isTablet) {
            cityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        } else {
            cityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        cityField.setInputType(InputType.TYPE_CLASS_TEXT);
        cityField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        form.addView(cityField, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        zipField = new EditText(getContext());
        zipField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        zipField.setHint(ResourceLoader.getString(R.string.zip_code));
        if (isTablet) {
            zipField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        } else {
            zipField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        // TYPE_CLASS_NUMBER makes this field accept digits only.
        zipField.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        form.addView(zipField, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        emailField = new EditText(getContext());
        // As the last field, the e-mail uses the Done action, and its editor action goes to an
        // ImeSubmitListener built with this form.
        emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailField.setOnEditorActionListener(new ImeSubmitListener(this));
        emailField.setHint(ResourceLoader.getString(R.string.email));
        // Only the e-mail field gets a top margin, 15dp on tablets and 8dp on phones, which sets
        // it apart from the address fields.
        LinearLayout.LayoutParams emailLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (isTablet) {
            emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            emailLayoutParams.topMargin = DimenUtils.dpToPx(15);
        } else {
            emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            emailLayoutParams.topMargin = DimenUtils.dpToPx(8);
        }
        // Combining the text class with the e-mail variation asks the keyboard for an e-mail
        // layout.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(emailField, emailLayoutParams);
        FooterView footer = new FooterView(getContext());
        footer.setId(63);
        nextButton.setText(ResourceLoader.getString(R.string.next_button));
        // The button spans the width above the footer. Tablet margins are 30dp at the sides, 15dp
        // on top and padding below. Phone margins are padding at the sides, none on top and 5dp
        // below.
        RelativeLayout.LayoutParams layoutParamsActionButton = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParamsActionButton.addRule(RelativeLayout.ABOVE, footer.getId());
        if (isTablet) {
            layoutParamsActionButton.setMargins(DimenUtils.dpToPx(30), DimenUtils.dpToPx(15), DimenUtils.dpToPx(30), padding);
        } else {
            layoutParamsActionButton.setMargins(padding, 0, padding, DimenUtils.dpToPx(5));
        }
        nextClickListener = new SubmitFormListener(this);
        nextButton.setOnClickListener(nextClickListener);
        layout.addView(nextButton, layoutParamsActionButton);
        RelativeLayout.LayoutParams paramsFooter = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // With the footer pinned to the bottom, the button's ABOVE rule and then the scroll view's
        // ABOVE rule chain upward from it.
        paramsFooter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(footer, paramsFooter);
        return layout;
    }

    /**
     * Static, so a single snapshot is shared by every instance and outlives the dialog object; it
     * stays null until saveFields first runs. The key strings below belong to this map only,
     * separate from the session attribute names even where they match, as with firstName.
     */
    private static Map formData;
    private static String firstNameKey = "firstName";
    private static String lastNameKey = "lastName";
    private static String zipKey = "zip";
    private static String emailKey = "email";
    private static String stateKey = "state";
    private static String cityKey = "city";

    /**
     * Stores the current values of the payer input fields.
     */
    public final void saveFields() {
        // Each call replaces any earlier map, so only the latest save is kept. toString takes the
        // current text as an immutable String, so later typing does not change the snapshot.
        formData = new HashMap<String, Object>();
        formData.put(firstNameKey, firstNameField.getText().toString());
        formData.put(lastNameKey, lastNameField.getText().toString());
        formData.put(zipKey, zipField.getText().toString());
        formData.put(emailKey, emailField.getText().toString());
        formData.put(stateKey, stateField.getText().toString());
        formData.put(cityKey, cityField.getText().toString());
    }
}
