/*
 * Builds and runs the checkout's new-card dialog. The constructor prefills from a stored card or
 * the session e-mail; populateForm then restores saved state and attaches the field watchers, and
 * onClick dispatches the help, scanner and submit buttons by view id. Submitting checks the fields
 * in order and either stores a CreditCardPaymentMethod under SELECTED_FUND_SOURCE in the
 * CheckoutSession or shows the first fault in an InfoDialog. saveState and the static savedState
 * map carry field texts and the error across a rebuild, and static flags tell dismiss listeners
 * whether the code closed a dialog.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CardValidator;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.CvvKeyListener;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.EmailValidator;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.CardType;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.DividerView;
import com.elnerio.android.lib.view.drawable.InfoButtonDrawable;
import com.ixrerex.netswipe.sdk.core.INetswipeScannerCallback;
import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.core.NetswipeScanSDK;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.NetswipeCancelType;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Form for entering a new card. Next validates the fields, selects the card as a
 * CreditCardPaymentMethod and closes with result 1. The holder name and ZIP fields exist only when
 * the session requires them, so both stay null otherwise. With the session flag IXREREX a camera
 * button beside the number opens the card scanner, whose result fills the number and expiry.
 */
public final class CreditCardFormView extends CheckoutDialog implements View.OnClickListener, INetswipeScannerCallback {

    EditText cardHolderInput;
    EditText cardNumberInput;
    EditText expMonthInput;
    EditText expYearInput;
    EditText cvvInput;
    EditText emailInput;
    EditText ownerIdInput;
    EditText zipInput;
    ActionButton submitButton;
    /**
     * Set in populateForm and read by CardFormSoftInputDismissListener to force the keyboard back.
     */
    InputMethodManager inputMethodManager;
    /**
     * The last validation fault; showError displays it, and saveState carries it across a rebuild.
     */
    String errorMessage;
    /**
     * Replaced on every showError, so isErrorShowing and dismissError work on the latest dialog
     * only.
     */
    InfoDialog errorDialog;
    /**
     * Created by showCvvHelp and null until help is first shown.
     */
    private InfoDialog cvvHelpDialog;

    /**
     * Set before the code itself dismisses a dialog, so the dismiss listeners do not bring the
     * keyboard back. populateForm clears them.
     */
    static boolean errorDialogDismissed;
    static boolean cvvDialogDismissed;

    /**
     * Static, so saveState of one instance is read by populateForm of the instance built after a
     * rebuild.
     */
    private static Map savedState;
    /**
     * Keys of savedState: FIELDS_KEY maps to a String[] in inputs() order, and ERROR_MESSAGE_KEY
     * maps to the error text, which may be null.
     */
    private static String FIELDS_KEY = "fields";
    private static String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * When restore is set, prefills the form from a selected CreditCardPaymentMethod; otherwise
     * the e-mail comes from the merchant info.
     */
    public CreditCardFormView(boolean restore) {
        // The inputs are used as soon as super returns, so they must already exist by then.
        super(CheckoutFlow.getInstance().getActivity());
        Object fs = CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
        if (restore && fs instanceof CreditCardPaymentMethod) {
            CreditCardPaymentMethod card = (CreditCardPaymentMethod) fs;
            // Eight values in inputs() order, with the expiry split into a two-digit month and a
            // two-digit year; onClick writes these same slots.
            fill(new String[] {card.getCardHolderName(), card.getToken(),
                    new SimpleDateFormat("MM").format(card.getValidDate()),
                    new SimpleDateFormat("yy").format(card.getValidDate()), card.getExtraData(),
                    card.getImageUrl(), card.getLabel(), card.getDisplayName()});
        } else {
            // Without restore, or when the selected fund source is not a card, only the e-mail is
            // prefilled, from the email attribute of the session's user details.
            emailInput.setText((String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("email"));
        }
    }

    /**
     * Runs after the constructor. The watchers are attached only after the fields are filled,
     * because CardNumberWatcher reads getCurrentFocus(), which is null before the dialog shows.
     */
    public void populateForm() {
        // The manager is fetched here, so the keyboard listener on the help dialog depends on
        // populateForm having run.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both flags are static, so any value left by an earlier instance is cleared here.
        errorDialogDismissed = false;
        cvvDialogDismissed = false;
        // The screen was rebuilt after saveState: put back the fields and the error text.
        if (forced) {
            // Reads the map that saveState built; the String[] goes through fill in inputs()
            // order.
            fill((String[]) savedState.get(FIELDS_KEY));
            errorMessage = (String) savedState.get(ERROR_MESSAGE_KEY);
        }
        // The watchers are attached after any fill above, so setting the saved or restored text
        // does not trigger them.
        cardNumberInput.addTextChangedListener(new CardNumberWatcher(this));
        expMonthInput.addTextChangedListener(new MonthAdvanceWatcher(this));
        expYearInput.addTextChangedListener(new YearAdvanceWatcher(this));
        cvvInput.addTextChangedListener(new CardCodeAdvanceWatcher(this));
        ownerIdInput.addTextChangedListener(new ZipCodeWatcher(this));
    }

    /**
     * Package-private wrapper over CardValidator.detectCardType; onClick uses its result for the
     * number, acceptance and CVV checks.
     */
    CardType detectCardType(String number) {
        return CardValidator.detectCardType(number);
    }

    /**
     * Ids come from createContentView: 21 is the submit button, 22 the CVV help button, 23 the
     * camera button. Fields are checked from top to bottom and only the first fault is shown.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == 22) {
            showCvvHelp();
            return;
        }
        if (view.getId() == 23) {
            openScanner();
            return;
        }
        // Any other id, including the submit button's 21, runs the validation below.
        String number = cardNumberInput.getText().toString();
        CardType cardType = detectCardType(number);
        // Non-lenient parsing makes a month such as 13 return null instead of rolling over into
        // the next year.
        SimpleDateFormat expiryFormat = new SimpleDateFormat("MMyy");
        expiryFormat.setLenient(false);
        // null unless month and year are two digits each and the month is 01 to 12.
        Date validDate = expiryFormat.parse(expMonthInput.getText().toString() + expYearInput.getText().toString(), new ParsePosition(0));
        String cvv = cvvInput.getText().toString();

        // A blank holder name reports the field's hint after the missing-info text; the check is
        // skipped when the field is absent.
        if (cardHolderInput != null && MoneyFormat.isEmpty(cardHolderInput.getText().toString())) {
            errorMessage = ResourceLoader.getString(R.string.missing_info) + cardHolderInput.getHint();
        } else if (!CardValidator.isValidNumber(number, cardType)) {
            errorMessage = ResourceLoader.getString(R.string.invalid_credit_card);
        } else if (!CheckoutSession.getInstance().hasFundSource(cardType)) {
            errorMessage = cardType.name() + " " + ResourceLoader.getString(R.string.not_accepted);
        } else if (validDate == null) {
            errorMessage = ResourceLoader.getString(R.string.missing_info) + "MM/YY";
        } else if (new SimpleDateFormat("yyMM").format(validDate).compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
            // A card is valid to the end of its expiry month.
            errorMessage = ResourceLoader.getString(R.string.invalid_value) + " MM/YY";
        } else if (!CardValidator.isValidCvv(cvv, cardType)) {
            // The expected length goes into the message: 4 digits for American Express, 3 for
            // any other card.
            errorMessage = ResourceLoader.getString(R.string.cvv_wrong_prefix)
                    + (cardType == CardType.AmericanExpress ? 4 : 3) + ResourceLoader.getString(R.string.cvv_wrong_suffix);
        } else if (!new EmailValidator().isValid(emailInput.getText().toString().toLowerCase())) {
            errorMessage = ResourceLoader.getString(R.string.email_invalid);
        } else if (zipInput != null && MoneyFormat.isEmpty(zipInput.getText().toString())) {
            // Checked last, and only when the session required the ZIP field so that it was built.
            errorMessage = ResourceLoader.getString(R.string.missing_info) + ResourceLoader.getString(R.string.zip_code);
        } else {
            // Status stays PENDING and the id 0, which mark a card not yet stored on the server.
            CreditCardPaymentMethod card = new CreditCardPaymentMethod();
            // The full number is stored as the token, and the restore path reads it back into the
            // number field.
            card.setToken(number);
            card.setCardType(cardType);
            // Keeps the last four characters, so 4111111111111111 gives 1111; a number shorter
            // than four characters stays whole instead of throwing.
            card.setLastFourDigits(number.substring(Math.max(0, number.length() - 4)));
            // The parsed Date falls on the first day of the expiry month; the expiry check above
            // compares only year and month.
            card.setValidDate(validDate);
            // CVV, e-mail, owner ID and ZIP go into the extra data, image URL, label and display
            // name slots, which the constructor reads back in the same order.
            card.setExtraData(cvv);
            // The e-mail is stored as typed, not in the lowercased form that was validated.
            card.setImageUrl(emailInput.getText().toString());
            card.setLabel(ownerIdInput.getText().toString());
            if (cardHolderInput != null) {
                card.setCardHolderName(cardHolderInput.getText().toString());
            }
            if (zipInput != null) {
                card.setDisplayName(zipInput.getText().toString());
            }
            card.resetType();
            // Stored before dismissWithResult, so the card is already in the session when the
            // dialog closes with result 1.
            CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", card);
            dismissWithResult(1);
            return;
        }
        // Reached after any failed check; each attempt opens a new error dialog.
        showError();
    }

    @Override
    protected View createContentView() {
        // Header, divider, a scrolling form and the submit button above the footer, anchored by
        // view ids. Each field moves on to the next one; the last one submits.
        final boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mainLayout.setLayoutParams(params);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundColor(0xffeeeeee);

        HeaderView headerView = new HeaderView(getContext());
        // Ids 60, 61 and 63 exist only so the RelativeLayout rules below can refer to the header,
        // divider and footer.
        headerView.setId(60);
        mainLayout.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final int padding = DimenUtils.dpToPx(10);

        DividerView dividerView = new DividerView(getContext(), true);
        dividerView.setId(61);
        // The divider is 1px tall and inset on both sides by the 10dp padding.
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(padding, 0, padding, 0);
        dividerParams.addRule(RelativeLayout.BELOW, headerView.getId());
        mainLayout.addView(dividerView, dividerParams);

        submitButton = new ActionButton(getContext());
        // The id is needed before the scroll view's ABOVE rule reads it.
        submitButton.setId(21);

        ScrollView formScrollView = new ScrollView(getContext());
        formScrollView.setVerticalScrollBarEnabled(true);
        formScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Placed between the divider and the submit button, so the fields scroll while the button
        // stays in view.
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.addRule(RelativeLayout.BELOW, dividerView.getId());
        scrollParams.addRule(RelativeLayout.ABOVE, submitButton.getId());
        mainLayout.addView(formScrollView, scrollParams);

        LinearLayout form = new LinearLayout(getContext());
        // Tablets pad the form by 30dp at each side, phones by 10dp.
        form.setOrientation(LinearLayout.VERTICAL);
        if (isTablet) {
            form.setPadding(DimenUtils.dpToPx(30), padding, DimenUtils.dpToPx(30), 0);
        } else {
            form.setPadding(padding, padding, padding, 0);
        }
        formScrollView.addView(form, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The holder field is absent unless the session sets IS_CARD_HOLDER_NAME_REQUIRED; onClick
        // and the save and restore code null-check it.
        if (CheckoutSession.getInstance().getBoolean("IS_CARD_HOLDER_NAME_REQUIRED")) {
            cardHolderInput = newInput("Card holder name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 0, isTablet);
            cardHolderInput.setOnEditorActionListener(new EditorDoneListener(this));
            form.addView(cardHolderInput, fieldParams(isTablet));
        }

        cardNumberInput = newInput("1234 1234 1234 1234", InputType.TYPE_CLASS_NUMBER, 16, isTablet);
        cardNumberInput.setOnEditorActionListener(new CardNumberEditorActionListener(this));
        // With IXREREX set, the number shares a row with a 40dp camera button; width 0 with weight
        // 1 lets the input take all the width the button leaves.
        if (CheckoutSession.getInstance().getBoolean("IXREREX")) {
            LinearLayout numberRow = new LinearLayout(getContext());
            numberRow.setGravity(Gravity.CENTER_VERTICAL);
            numberRow.addView(cardNumberInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton cameraButton = new ImageButton(getContext());
            cameraButton.setId(23);
            cameraButton.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_camera));
            cameraButton.setOnClickListener(this);
            numberRow.addView(cameraButton, new LinearLayout.LayoutParams(DimenUtils.dpToPx(40), DimenUtils.dpToPx(40)));
            form.addView(numberRow, fieldParams(isTablet));
        } else {
            form.addView(cardNumberInput, fieldParams(isTablet));
        }

        // Month, year and CVV share one row with the CVV help button.
        LinearLayout expiryRow = new LinearLayout(getContext());
        expiryRow.setOrientation(LinearLayout.HORIZONTAL);
        expiryRow.setGravity(Gravity.CENTER_VERTICAL);
        form.addView(expiryRow, fieldParams(isTablet));

        expMonthInput = newInput("MM", InputType.TYPE_CLASS_NUMBER, 2, isTablet);
        expMonthInput.setOnEditorActionListener(new ExpMonthEditorActionListener(this));
        // Month, year and CVV each get width 0 and weight 1, so they split equally the width left
        // after the 30dp help button and its 5dp margin.
        expiryRow.addView(expMonthInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        expYearInput = newInput("YY", InputType.TYPE_CLASS_NUMBER, 2, isTablet);
        expYearInput.setOnEditorActionListener(new FocusNextFieldOnEditorAction(this));
        expiryRow.addView(expYearInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Four characters fit the longest CVV; CardNumberWatcher narrows it to the card type.
        cvvInput = newInput(ResourceLoader.getString(R.string.cvv), InputType.TYPE_CLASS_NUMBER, 4, isTablet);
        cvvInput.setKeyListener(new CvvKeyListener());
        expiryRow.addView(cvvInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageButton helpButton = new ImageButton(getContext());
        helpButton.setId(22);
        helpButton.setBackgroundDrawable(new InfoButtonDrawable());
        helpButton.setOnClickListener(this);
        LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(DimenUtils.dpToPx(30), DimenUtils.dpToPx(30));
        helpParams.leftMargin = DimenUtils.dpToPx(5);
        expiryRow.addView(helpButton, helpParams);

        emailInput = newInput(ResourceLoader.getString(R.string.email), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0, isTablet);
        emailInput.setOnEditorActionListener(new SubmitOnEnterKeyAction(this));
        form.addView(emailInput, fieldParams(isTablet));

        // ZipCodeWatcher counts nine characters as a complete owner ID.
        ownerIdInput = newInput("ID number", InputType.TYPE_CLASS_NUMBER, 9, isTablet);
        form.addView(ownerIdInput, fieldParams(isTablet));

        // Whichever of ZIP and owner ID ends the form gets the Done action in place of the Next
        // action that newInput sets.
        if (CheckoutSession.getInstance().getBoolean("ZIP_CODE_REQUIRED")) {
            zipInput = newInput(ResourceLoader.getString(R.string.zip_code), InputType.TYPE_CLASS_TEXT, 0, isTablet);
            zipInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            zipInput.setOnEditorActionListener(new SubmitOnEditorAction(this));
            form.addView(zipInput, fieldParams(isTablet));
        } else {
            ownerIdInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            ownerIdInput.setOnEditorActionListener(new SubmitOnDoneKeyAction(this));
        }

        FooterView footerView = new FooterView(getContext());
        // The id is set before the submit button's ABOVE rule reads it, even though the footer is
        // added later.
        footerView.setId(63);

        submitButton.setText(ResourceLoader.getString(R.string.next_button));
        submitButton.setOnClickListener(this);
        RelativeLayout.LayoutParams submitButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        submitButtonParams.addRule(RelativeLayout.ABOVE, footerView.getId());
        if (isTablet) {
            submitButtonParams.setMargins(DimenUtils.dpToPx(30), DimenUtils.dpToPx(15), DimenUtils.dpToPx(30), padding);
        } else {
            submitButtonParams.setMargins(padding, 0, padding, DimenUtils.dpToPx(5));
        }
        mainLayout.addView(submitButton, submitButtonParams);

        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer pins to the bottom, submit sits above it and the scroll view above submit, so
        // the layout chain is anchored from the bottom.
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(footerView, footerParams);

        return mainLayout;
    }

    /**
     * Every field starts with the Next action; a maxLength of 0 adds no LengthFilter, so that
     * field has no length limit.
     */
    private EditText newInput(String hint, int inputType, int maxLength, boolean isTablet) {
        EditText input = new EditText(getContext());
        input.setHint(hint);
        input.setInputType(inputType);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        if (maxLength > 0) {
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 21 : 15);
        return input;
    }

    /**
     * Full width, with a top gap of 15dp on tablets or 8dp otherwise, rounded by dpToPx.
     */
    private LinearLayout.LayoutParams fieldParams(boolean isTablet) {
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldParams.topMargin = DimenUtils.dpToPx(isTablet ? 15 : 8);
        return fieldParams;
    }

    /**
     * The inputs in form order; fill and saveState use the same order, and skip the absent ones.
     */
    private EditText[] inputs() {
        // Positions never shift: an absent holder field is still entry 0, so a saved array lines
        // up with either layout.
        return new EditText[] {cardHolderInput, cardNumberInput, expMonthInput, expYearInput, cvvInput, emailInput, ownerIdInput, zipInput};
    }

    /**
     * Expects at least as many values as inputs() returns; entries for absent fields are ignored.
     */
    private void fill(String[] values) {
        EditText[] inputs = inputs();
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] != null) {
                inputs[i].setText(values[i]);
            }
        }
    }

    /**
     * Captures the fields and the error text for the rebuilt instance, then closes an open error
     * or help dialog through the dismiss methods so their flags are set.
     */
    public void saveState() {
        EditText[] inputs = inputs();
        // Absent inputs leave a null entry, so the array length stays at eight.
        String[] values = new String[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] != null) {
                values[i] = inputs[i].getText().toString();
            }
        }
        // A new map is built on each call, so only the latest save is kept.
        savedState = new HashMap();
        savedState.put(FIELDS_KEY, values);
        savedState.put(ERROR_MESSAGE_KEY, errorMessage);
        if (isErrorShowing()) {
            dismissError();
        }
        if (isCvvHelpShowing()) {
            dismissCvvHelp();
        }
    }

    public boolean isErrorShowing() {
        return errorDialog != null && errorDialog.isShowing();
    }

    /**
     * Set before dismiss, so the flag is already true when a dismiss listener runs; callers check
     * isErrorShowing first, as saveState does, because the field is null until showError runs.
     */
    public void dismissError() {
        errorDialogDismissed = true;
        errorDialog.dismiss();
    }

    /**
     * Built from errorMessage, so after a rebuild it shows the message saveState captured.
     */
    public void showError() {
        errorDialog = new InfoDialog(getContext(), ResourceLoader.getString(R.string.error), errorMessage, false, null, true);
        errorDialog.show();
    }

    public boolean isCvvHelpShowing() {
        return cvvHelpDialog != null && cvvHelpDialog.isShowing();
    }

    /**
     * Same order as dismissError, so CardFormSoftInputDismissListener sees the flag and leaves the
     * keyboard closed.
     */
    public void dismissCvvHelp() {
        cvvDialogDismissed = true;
        cvvHelpDialog.dismiss();
    }

    public void showCvvHelp() {
        // The card illustration is 201 by 146 dp, centered, with a 10dp top margin.
        ImageView cvvCards = new ImageView(getContext());
        cvvCards.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_cvvcards));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(DimenUtils.dpToPx(201), DimenUtils.dpToPx(146));
        pl.topMargin = DimenUtils.dpToPx(10);
        pl.gravity = Gravity.CENTER_HORIZONTAL;
        cvvCards.setLayoutParams(pl);

        // Each call builds a new dialog and listener, and isCvvHelpShowing checks only the latest
        // one.
        cvvHelpDialog = new InfoDialog(getContext(), ResourceLoader.getString(R.string.cvv_help_title),
                ResourceLoader.getString(R.string.cvv_help), true, cvvCards, true);
        // Brings the keyboard back when the user closes help, but not when dismissCvvHelp does.
        cvvHelpDialog.setOnDismissListener(new CardFormSoftInputDismissListener(this));
        cvvHelpDialog.show();
    }

    /**
     * Opens the card scanner with the merchant's scanner credentials. The form has its own CVV
     * input, so the scanner's is off; the expiry is asked of the scan, so it reads one.
     */
    private void openScanner() {
        // Expects the flow's activity to be a CheckoutActivity; token and secret come from its
        // launch intent extras, and every CreditCardType is allowed.
        CheckoutActivity activity = (CheckoutActivity) CheckoutFlow.getInstance().getActivity();
        NetswipeScanSDK scanner = NetswipeScanSDK.createNetswipeScanner(activity,
                activity.getIntent().getStringExtra(CheckoutActivity.ZOOZ_IXREREX_API_TOKEN),
                activity.getIntent().getStringExtra(CheckoutActivity.ZOOZ_IXREREX_API_SECRET), this,
                new ArrayList<CreditCardType>(Arrays.asList(CreditCardType.values())));
        // When no scanner is returned, nothing opens and the typed fields stay as they are.
        if (scanner != null) {
            scanner.allowManualCardDetailInput(true, false);
            scanner.openNetswipeScanner();
        }
    }

    /**
     * The scanner clears cardInfo after this returns, so its values are copied here.
     */
    @Override
    public void netswipeScannerDidFinishWithCardInfo(NetswipeCardInformation cardInfo, String scanReference) {
        // Only the number and the expiry are taken; the CVV and the other fields keep their text.
        cardNumberInput.setText(new String(cardInfo.getCardNumber()));
        // A scan that read no expiry leaves the one typed.
        if (cardInfo.getExpiryDateMonth().length > 0) {
            expMonthInput.setText(new String(cardInfo.getExpiryDateMonth()));
            expYearInput.setText(new String(cardInfo.getExpiryDateYear()));
        }
    }

    /**
     * Cancelling, scan attempts and an unsupported platform change nothing, so the fields keep
     * whatever was typed.
     */
    @Override
    public void netswipeScannerDidCancel(NetswipeCancelType cancelType) {
    }

    @Override
    public void netswipeScanAttempt(String scanReference) {
    }

    @Override
    public void platformNotSupported() {
    }
}
