/*
 * Shows a card-details form after a card scan or for manual entry, checks what the user types, and
 * reports the result over local broadcasts. onCreate builds an expiry-date regular expression from
 * today's date, reads the card data and flags from the launching intent, builds the layout through
 * CardLayoutBuilder, wires the text watchers and click listeners, and then picks the manual,
 * scan-result or pending view from the entry mode and remote state. validateFields copies accepted
 * input into the shared NetswipeCardInformation and enables the submit and pie buttons;
 * progressPieButtonFinished broadcasts that object with the scan reference and closes the screen.
 * A back-office receiver is registered in onCreate and removed in onDestroy, which also wipes the
 * entered data.
 */
package com.ixrerex.netswipe.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.enums.BackofficeResult;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.EntryMode;
import com.ixrerex.netswipe.sdk.enums.InitStep;
import com.ixrerex.netswipe.sdk.ui.ActionPanel;
import com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder;
import com.ixrerex.netswipe.sdk.ui.DrawableResources;
import com.ixrerex.netswipe.sdk.ui.ExpiryDateField;
import com.ixrerex.netswipe.sdk.ui.LabeledField;
import com.ixrerex.netswipe.sdk.ui.NetswipeStrings;
import com.ixrerex.netswipe.sdk.ui.PieButton;
import com.ixrerex.netswipe.sdk.ui.ProgressPieButtonListener;
import com.ixrerex.netswipe.sdk.util.CardNumberUtils;
import com.ixrerex.netswipe.sdk.util.CustomField;
import com.ixrerex.netswipe.sdk.util.DisplayUtils;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;
import com.ixrerex.netswipe.sdk.util.PasswordMask;
import com.ixrerex.netswipe.sdk.log.Logger;

import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class EnterCardDetailsActivity
        extends BaseActivity
        implements ProgressPieButtonListener
{
    /***
     * Intent extra telling whether the user has to provide the expiry date for the card.<br/>
     *
     * Type: Boolean, optional, false by default
     */
    public static final String EXTRA_EXPIRY_INPUT_ENABLED = "com.ixrerex.sdk.EXTRA_EXPIRY_INPUT_ENABLED";
    /***
     * Intent extra telling whether the user has to provide the CVC code for the card.<br/>
     *
     * Type: Boolean, optional, false by default
     */
    public static final String EXTRA_CVC_INPUT_ENABLED = "com.ixrerex.sdk.EXTRA_CVC_INPUT_ENABLED";
    /***
     * Intent extra telling whether a retry is offered after an error.<br/>
     *
     * Type: Boolean, optional, true by default
     */
    public static final String EXTRA_RETRY_POSSIBLE = "com.ixrerex.sdk.EXTRA_RETRY_POSSIBLE";
    /***
     * Intent extra holding the additional custom fields.
     *
     * Type: Serializable
     */
    public static final String EXTRA_CUSTOM_FIELDS = "com.ixrerex.sdk.EXTRA_CUSTOM_FIELDS";
    /**
     * Tag passed to Logger for this activity's debug output.
     */
    static String logTag = "EnterCardDetailsActivity";

    /**
     * True when the scan already supplied the expiry date; the expiry field is then filled
     * read-only, and validateFields neither checks it nor stores it again.
     */
    boolean expiryDateProvided;
    boolean expiryInputEnabled;
    boolean cvcInputEnabled;
    BackofficeResult pendingState;
    /**
     * Entry mode from the intent; ENTER_CARD_DETAILS_MANUALLY selects the manual form, enables
     * card-number checking in validateFields and prevents the pie-only layout.
     */
    EntryMode scanStep;
    /**
     * Remote scan state from the intent; it picks the scan-result or pending view, and
     * validateFields only enables the pie button once it equals INITIATE_OCR_SCAN_CALL_FINISHED.
     */
    InitStep remoteState;
    // card data and scan reference passed in with the intent
    NetswipeCardInformation cardInformation;
    String scanReference;

    /**
     * Whole-text match of three or more digits with no upper limit, so "123" and "1234" pass while
     * "12" or "12a" fail.
     */
    private Pattern cvcPattern = Pattern.compile("[0-9]{3,}");
    /**
     * Built in onCreate from the current month and year, so it can only be used after onCreate has
     * run.
     */
    private Pattern expiryPattern;

    // which extra features may be shown besides the card number field
    private boolean keyInEnabled;
    /**
     * Read from EXTRA_RETRY_POSSIBLE; showError only shows the retry button when both this and the
     * caller's allowRetry are true.
     */
    private boolean retryPossible;

    // additional configurable fields besides card number, expiry date and CVC
    private ArrayList customFields = null;

    // layout views
    private LinearLayout formLayout = null;
    private TextView messageView = null;
    private ImageView scanImageView = null;
    LabeledField cardNumberField = null;
    ExpiryDateField expiryField = null;
    LabeledField cvcField = null;
    /**
     * One view per entry of customFields, in the same order, because validateFields pairs the two
     * lists by index.
     */
    ArrayList<LabeledField> customFieldViews = new ArrayList<LabeledField>();
    PieButton progressPieButton = null;
    Button submitButton = null;
    private Button closeButton = null;
    private Button retryButton = null;
    private Button keyInButton = null;

    // card image if present
    private Bitmap cardBitmap = null;

    /**
     * Captured from the card-number field in onCreate so fields turned red by a failed check can
     * get their normal colours back.
     */
    private ColorStateList defaultTextColors;

    /**
     * Receives ACTION_BACKOFFICE_UPDATE broadcasts; registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver backOfficeReceiver = new CardDetailsReceiver(this);
    private View.OnClickListener keyInClickListener = new ManualEntryClickListener(this);
    private View.OnClickListener retryClickListener = new EnterCardRescanListener(this);
    private View.OnClickListener submitClickListener = new EnterCardSubmitListener(this);
    private View.OnClickListener progressPieClickListener = new EnterCardDoneListener(this);
    private View.OnClickListener closeClickListener = new ErrorViewDoneListener(this);
    private TextWatcher cardNumberWatcher = new CardNumberFormatWatcher(this);
    private TextWatcher expiryWatcher = new ExpiryDateWatcher(this);
    /**
     * Shared by the CVC field and every custom field view, so a change in any of them goes through
     * the same watcher.
     */
    private TextWatcher cvcWatcher = new EnterCardTextWatcher(this);

    /**
     * Setup order matters: the expiry pattern and intent data are read before the layout is built,
     * views are looked up only after setContentView, and the initial view is chosen only once all
     * listeners are attached.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // determine the proper regular expression for the expiry date
        String CurrentMonth = new SimpleDateFormat("MM", Locale.US).format(new Date()); // eg "08"
        String CurrentYear = new SimpleDateFormat("yy", Locale.US).format(new Date()); // eg "12"

        // The first alternative covers the rest of the current year: for month "08" the month part
        // becomes (0[8-9]|1[0-2]), for month "11" it becomes (1[1-2]); each is followed by a
        // space, a slash and a space.
        String monthPart = "((";
        if ( (Integer.valueOf(CurrentMonth)) > 9 )
            monthPart += "(1[" + CurrentMonth.charAt(1) + "-2])";
        else
            monthPart += "(0[" + CurrentMonth.charAt(1) + "-9]|1[0-2])";
        monthPart += "\\s/\\s";

        // Next year is zero-padded to two digits so that charAt(0) and charAt(1) below are always
        // defined.
        String firstYear = String.valueOf(Integer.valueOf(CurrentYear) + 1);
        if ( firstYear.length() == 1 )
            firstYear = "0" + firstYear;
        String lastYear = String.valueOf(Integer.valueOf(CurrentYear) + 10);
        String monthAndFirstYearPart = monthPart + "(" + CurrentYear + ")";
        monthAndFirstYearPart += ")|(";
        monthAndFirstYearPart += "(0[1-9]|1[0-2])";
        monthAndFirstYearPart += "\\s/\\s";
        // Traced for "08" and "12": firstYear is "13" and lastYear "22", giving
        // ((0[8-9]|1[0-2])\s/\s(12))|((0[1-9]|1[0-2])\s/\s(1[3-9]|[2-9][0-9])), so "08 / 12"
        // matches, "07 / 12" does not, and any month with year 13 to 99 matches.
        monthAndFirstYearPart += "(" + firstYear.charAt(0) + "[" + firstYear.charAt(1) + "-9]|[" + lastYear.charAt(0) + "-9][0-9])";

        String regexp = monthAndFirstYearPart + "))";

        expiryPattern = Pattern.compile(regexp);
        // supportedCreditCardTypes comes from BaseActivity and is handed to the card object before
        // any view uses it.
        cardInformation = getIntent().getParcelableExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION");
        cardInformation.setSupportedCreditCardTypes(supportedCreditCardTypes);
        scanReference = getIntent().getStringExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE");
        scanStep = (EntryMode) getIntent().getSerializableExtra("com.ixrerex.sdk.DATA_SCAN_STEP");
        remoteState = (InitStep) getIntent().getSerializableExtra("com.ixrerex.sdk.DATA_REMOTE_STATE");
        expiryDateProvided = getIntent().getBooleanExtra("com.ixrerex.sdk.DATA_NET_SWIPE_EXPIRY_DATE_PROVIDED", false);
        expiryInputEnabled = getIntent().getBooleanExtra(EXTRA_EXPIRY_INPUT_ENABLED, false);
        cvcInputEnabled = getIntent().getBooleanExtra(EXTRA_CVC_INPUT_ENABLED, false);
        keyInEnabled = getIntent().getBooleanExtra("com.ixrerex.sdk.EXTRA_KEY_IN_ENABLED", false);
        retryPossible = getIntent().getBooleanExtra(EXTRA_RETRY_POSSIBLE, true);
        customFields = (ArrayList)getIntent().getSerializableExtra(EXTRA_CUSTOM_FIELDS);

        // The larger card layout is used when the user has to type an expiry date, a CVC or any
        // custom field; with only a scanned number and no custom fields the compact layout is
        // used.
        boolean detailedView = (expiryInputEnabled && !expiryDateProvided) || cvcInputEnabled || customFields.size() != 0;
        RelativeLayout cardLayout = CardLayoutBuilder.buildCardDetailsView(this, detailedView, customFields);
        // On large screens the card is centred with fixed dimensions; in portrait the height is
        // four thirds of the width, so a maximum width of 600 gives a height of 800.
        if ( DisplayUtils.isLargeScreen(this) )
        {
            int targetSize = CardLayoutBuilder.getMaxWidth();
            if ( orientationManager.isPortrait() )
                targetSize = CardLayoutBuilder.getMaxWidth() * 4 / 3;
            cardLayout = CardLayoutBuilder.wrapInCenteredOverlay(cardLayout, CardLayoutBuilder.getMaxWidth(), targetSize);
        }
        setContentView(cardLayout);

        // The action bar takes its colours, gradient and icon from the customisation fields held
        // by BaseActivity.
        ActionPanel actionPanel = new ActionPanel((RelativeLayout)findViewById(CardLayoutBuilder.ROOT_ID), CardLayoutBuilder.getDensity());
        actionPanel.setGradient(customActionBarGradientColors, GradientDrawable.Orientation.TOP_BOTTOM);
        actionPanel.setBarColor(customActionBarBorderColor);
        actionPanel.setMenuColor(customActionBarOverflowColor);
        actionPanel.setImage(customActionBarIcon);
        actionPanel.setTextColor(customActionBarTextColor);
        actionPanel.setTitle(NetswipeStrings.getString(this, "app_title"));

        formLayout = (LinearLayout)findViewById(CardLayoutBuilder.CREDIT_ROW_ID);
        messageView = (TextView)findViewById(CardLayoutBuilder.PROGRESS_TEXT_ID);
        scanImageView = (ImageView)findViewById(CardLayoutBuilder.CREDIT_ICON_ID);
        cardNumberField = (LabeledField)findViewById(CardLayoutBuilder.CARD_NUMBER_ROW_ID);
        cardNumberField.getTextField().addTextChangedListener(cardNumberWatcher);
        // Read before any validation changes the colour, so it holds the field's normal colours.
        defaultTextColors = cardNumberField.getTextField().getTextColors();
        expiryField = (ExpiryDateField)findViewById(CardLayoutBuilder.EXPIRY_ROW_ID);
        expiryField.getTextField().addTextChangedListener(expiryWatcher);
        cvcField = (LabeledField)findViewById(CardLayoutBuilder.CVV_ROW_ID);
        cvcField.getTextField().addTextChangedListener(cvcWatcher);

        for (int i = 0; i < customFields.size(); i++)
        {
            // The id arithmetic assumes the builder handed out three ids per custom field as its
            // most recent ids, with the text field as the third: for two custom fields the views
            // are found at nextId()-4 and nextId()-1.
            LabeledField customField =
                    (LabeledField)findViewById(CardLayoutBuilder.nextId() - customFields.size() * 3 + (i * 3) + 2);
            customField.getTextField().addTextChangedListener(cvcWatcher);
            customFieldViews.add(customField);
        }

        progressPieButton = (PieButton)findViewById(CardLayoutBuilder.FINISHING_BUTTON_ID);
        progressPieButton.setOnClickListener(progressPieClickListener);
        closeButton = (Button)findViewById(CardLayoutBuilder.DONE_BUTTON_ID);
        closeButton.setOnClickListener(closeClickListener);

        submitButton = (Button)findViewById(CardLayoutBuilder.FINISH_BUTTON_ID);
        submitButton.setOnClickListener(submitClickListener);
        keyInButton = (Button)findViewById(CardLayoutBuilder.MANUAL_BUTTON_ID);
        keyInButton.setOnClickListener(keyInClickListener);
        retryButton = (Button)findViewById(CardLayoutBuilder.RESCAN_BUTTON_ID);
        retryButton.setOnClickListener(retryClickListener);

        // If none of these cases match, the layout stays as the builder created it.
        if ( scanStep == EntryMode.ENTER_CARD_DETAILS_MANUALLY )
        {
            showManualEntry();
        }
        else if ( remoteState == InitStep.INITIATE_OCR_SCAN_CALL_FINISHED )
        {
            showScanResult();
        }
        else if ( remoteState == InitStep.INITIATE_OCR_SCAN_CALL_PENDING_AND_POLLING)
        {
            showScanPending();
        }

        // Back-office updates are only delivered after this registration, so it comes after every
        // view and listener the receiver may touch is in place.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixrerex.sdk.ACTION_BACKOFFICE_UPDATE");
        LocalBroadcastHelper.getInstance(this).registerReceiver(backOfficeReceiver, filter);

        if ( !expiryInputEnabled )
            expiryField.setVisibility(View.GONE);
        if ( !cvcInputEnabled )
            cvcField.setVisibility(View.GONE);

        // With no CVC, no expiry date to type, no custom fields and a scanned card there is
        // nothing to enter, so only the pie button is shown.
        if ( (!cvcInputEnabled) && ((!expiryInputEnabled || (expiryInputEnabled && expiryDateProvided))) &&
                (customFields.size() == 0) &&
                (scanStep != EntryMode.ENTER_CARD_DETAILS_MANUALLY) )
            showPieButtonOnly();
    }

    @Override
    protected void onDestroy()
    {
        // The bitmap is blacked out first when it can be written to, so the card image does not
        // linger in memory before recycling.
        if ( cardBitmap != null )
        {
            if ( cardBitmap.isMutable() )
                cardBitmap.eraseColor(Color.BLACK);
            cardBitmap.recycle();
            cardBitmap = null;
        }
        // Watchers are removed before the fields are emptied so clearing the text does not trigger
        // validation.
        cardNumberField.getTextField().removeTextChangedListener(cardNumberWatcher);
        expiryField.getTextField().removeTextChangedListener(expiryWatcher);
        cvcField.getTextField().removeTextChangedListener(cvcWatcher);
        cardNumberField.getTextField().setText("");
        expiryField.clearValues();
        cvcField.getTextField().setText("");
        // Card data is wiped and the reference dropped so the details do not outlive the screen.
        if ( cardInformation != null )
            cardInformation.clear();
        cardInformation = null;
        super.onDestroy();
        // The receiver is unregistered last, after the base class has finished its own teardown.
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(backOfficeReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back cancels the whole flow: listeners learn of it through ACTION_SDK_CANCELED and
            // the flags tell BaseActivity the stop is deliberate.
            LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SDK_CANCELED"));

            cleanImages = true;
            activityStopIntended = true;
            finish();
        }
        // The key is still passed on to the base class after finishing, and its result is
        // returned.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void handleError(String errorMessage, boolean allowRetry)
    {
        // An error is shown at once only while the pie button is visible; otherwise the message
        // and retry flag are kept in BaseActivity's pending fields for later display, and showing
        // one clears them.
        if ( progressPieButton.getVisibility() == View.VISIBLE)
        {
            showError(errorMessage, allowRetry);
            pendingErrorText = "";
            pendingErrorAllowRetry = false;
        }
        else
        {
            pendingErrorText = errorMessage;
            pendingErrorAllowRetry = allowRetry;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if ( DisplayUtils.isLargeScreen(this) )
        {
            int targetSize = CardLayoutBuilder.getMaxWidth();
            // Same sizing as in onCreate but driven by the new orientation; only the root view's
            // layout parameters change, the views are not rebuilt.
            if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
                targetSize = CardLayoutBuilder.getMaxWidth() * 4 / 3;
            RelativeLayout rootView = (RelativeLayout)findViewById(CardLayoutBuilder.ROOT_ID);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rootView.getLayoutParams();
            params.height = targetSize;
            params.width = CardLayoutBuilder.getMaxWidth();
            rootView.setLayoutParams(params);
        }
    }

    /**
     * Called when the pie animation completes; the result intent carries the card information and
     * scan reference, and the same cleanup flags as the back key are set before finishing.
     */
    public void progressPieButtonFinished()
    {
        Intent data = new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
        data.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", cardInformation);
        data.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE", scanReference);
        LocalBroadcastHelper.getInstance(this).sendBroadcast(data);
        cleanImages = true;
        activityStopIntended = true;
        finish();
    }

    /**
     * Maps a detected card type to its logo; null gives no logo and any type not listed, such as
     * UNKNOWN, gets the generic card logo.
     */
    private Drawable getCardLogo(CreditCardType cardType)
    {
        if ( cardType == null )
            return null;

        switch (cardType)
        {
            case VISA:
                return DrawableResources.getDrawable(getResources(), DrawableResources.VISA_LOGO);
            case MASTER_CARD:
                return DrawableResources.getDrawable(getResources(), DrawableResources.MASTER_CARD_LOGO);
            case AMERICAN_EXPRESS:
                return DrawableResources.getDrawable(getResources(), DrawableResources.AMERICAN_EXPRESS_LOGO);
            case DINERS_CLUB:
                return DrawableResources.getDrawable(getResources(), DrawableResources.DINERS_CLUB_LOGO);
            case DISCOVER:
                return DrawableResources.getDrawable(getResources(), DrawableResources.DISCOVER_LOGO);
            case CHINA_UNIONPAY:
                return DrawableResources.getDrawable(getResources(), DrawableResources.CHINA_UNIONPAY_LOGO);
            case JCB:
                return DrawableResources.getDrawable(getResources(), DrawableResources.JCB_LOGO);
            default:
                return DrawableResources.getDrawable(getResources(), DrawableResources.DEFAULT_CARD_LOGO);
        }
    }

    /**
     * Checks every visible input, marks failures in red, copies each accepted value into
     * cardInformation and sets the button states; every check runs even after one fails, so all
     * bad fields are marked at once.
     */
    final boolean validateFields()
    {
        boolean valid = true;

        if ( (!expiryDateProvided) && expiryInputEnabled )
        {
            // The matched text has the form "MM / YY", so characters 0 to 1 are the month and 5 to
            // 6 the year; "08 / 12" yields month 08 and year 12.
            if ( this.expiryPattern.matcher(expiryField.getTextField().getText()).matches() )
            {
                expiryField.setValid(true);
                char[] month = new char[2];
                expiryField.getTextField().getText().getChars(0, 2, month, 0);
                cardInformation.setExpiryDateMonth(month);
                char[] year = new char[2];
                expiryField.getTextField().getText().getChars(5, 7, year, 0);
                cardInformation.setExpiryDateYear(year);
            }
            else
            {
                expiryField.setValid(false);
                valid = false;
            }
        }

        if ( cvcInputEnabled )
        {
            if ( this.cvcPattern.matcher(cvcField.getTextField().getText()).matches() )
            {
                cvcField.getTextField().setTextColor(defaultTextColors);
                // The CVC is handed over as a char array taken straight from the editable text,
                // without building an intermediate String.
                char[] cvc = new char[cvcField.getTextField().getText().length()];
                cvcField.getTextField().getText().getChars(0, cvcField.getTextField().getText().length(), cvc, 0);
                cardInformation.setCvvCode(cvc);
            }
            else
            {
                cvcField.getTextField().setTextColor(Color.RED);
                valid = false;
            }
        }

        // A custom field without a validation pattern is always accepted and stored as typed, even
        // when empty.
        for (int i = 0; i < this.customFieldViews.size(); i++)
        {
            CustomField customField = (CustomField)customFields.get(i);
            LabeledField customFieldView = customFieldViews.get(i);

            String fieldData = customFieldView.getTextField().getText().toString();
            if ( customField.getValidationPattern() != null )
            {
                if ( !customField.getValidationPattern().matcher(fieldData).matches() )
                {
                    customFieldView.getTextField().setTextColor(Color.RED);
                    valid = false;
                    // Skips storing the value, so a rejected custom field never reaches
                    // cardInformation.
                    continue;
                }
                customFieldView.getTextField().setTextColor(defaultTextColors);
            }
            cardInformation.setCustomField(customField.getKey(), fieldData);
        }

        // The card number is only checked in manual entry; a scanned number is left as the scan
        // produced it.
        if ( scanStep == EntryMode.ENTER_CARD_DETAILS_MANUALLY )
        {
            StringBuilder cardNumberBuilder = new StringBuilder(cardNumberField.getTextField().getText());
            CreditCardType cardType = CardNumberUtils.detectCardType(cardNumberBuilder);
            if ( cardType == CreditCardType.UNKNOWN )
            {
                cardNumberField.clearIcon();
            }
            else
            {
                cardNumberField.setIcon(getCardLogo(cardType));
            }
            // A number is accepted only when its type is known, it is at least the minimum length
            // for that type, and its checksum is valid; only then is it stored.
            int minimumLength = CardNumberUtils.getMinimumLength(cardNumberBuilder, false, cardType);
            if ( (cardType == CreditCardType.UNKNOWN) ||
                    (cardNumberBuilder.length() < minimumLength) ||
                    !CardNumberUtils.isChecksumValid(cardNumberBuilder) )
            {
                Logger.debug(logTag, "invalid");
                cardNumberField.getTextField().setTextColor(Color.RED);
                valid = false;
            }
            else
            {
                Logger.debug(logTag, "valid");
                cardNumberField.getTextField().setTextColor(defaultTextColors);
                cardInformation.setCardNumber(cardNumberBuilder);
            }
        }

        submitButton.setEnabled(valid);
        // Submit depends only on the inputs, while the pie button also needs the remote scan to
        // have finished.
        progressPieButton.setEnabled(valid && (remoteState == InitStep.INITIATE_OCR_SCAN_CALL_FINISHED));
        return valid;
    }

    /**
     * Switches to an empty, editable form for typing the card number, hides the scan image and
     * every button except submit, and puts the focus on the card number.
     */
    final void showManualEntry()
    {
        scanImageView.setVisibility(View.GONE);
        this.formLayout.setVisibility(View.VISIBLE);
        this.keyInButton.setVisibility(View.GONE);
        this.retryButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
        this.submitButton.setVisibility(View.VISIBLE);
        this.messageView.setVisibility(View.GONE);

        if ( (!expiryDateProvided) && expiryInputEnabled )
        {
            expiryField.setVisibility(View.VISIBLE);
            expiryField.setEnabled(true);
            expiryField.resetFields();
        }
        else
            expiryField.setVisibility(View.GONE);

        cvcField.getTextField().setEnabled(true);
        cvcField.getTextField().setText("");

        for (LabeledField customField : customFieldViews)
            customField.getTextField().setEnabled(true);
        // Masking is switched off here and switched back on by the scan-result and pending views.
        PasswordMask.setMaskingDisabled(true);

        cardNumberField.setVisibility(View.VISIBLE);
        cardNumberField.getTextField().setEnabled(true);
        cardNumberField.getTextField().setText("");
        cardNumberField.getTextField().requestFocus();

        // Forces the soft keyboard open so the user can start typing straight away.
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInputFromWindow(cardNumberField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Fills the form from the scanned card: the grouped number is shown, a scanned expiry date is
     * shown locked, and focus goes to the first field the user still has to fill.
     */
    private void showScanResult()
    {
        cardInformation = getIntent().getParcelableExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION");
        cardNumberField.getTextField().setText(CharBuffer.wrap(cardInformation.getCardNumberGrouped()));
        // With a scanned expiry date, focus skips to the CVC if it is requested; otherwise the
        // expiry field, then the CVC, gets the focus.
        if ( expiryDateProvided )
        {
            expiryField.setValues(cardInformation.getExpiryDateMonth(), cardInformation.getExpiryDateYear());
            expiryField.setEnabled(false);
            if ( cvcInputEnabled )
                cvcField.focusField();
        }
        else if ( expiryInputEnabled )
            expiryField.focusField();
        else if ( cvcInputEnabled )
            cvcField.focusField();

        cardNumberField.setIcon(getCardLogo(cardInformation.getCardType()));
        scanImageView.setVisibility(View.GONE);
        PasswordMask.setMaskingDisabled(false);
    }

    /**
     * Shows the scan image and progress text while the remote scan is still running; the card
     * number stays hidden until a result is available.
     */
    final void showScanPending()
    {
        this.formLayout.setVisibility(View.VISIBLE);
        this.scanImageView.setVisibility(View.VISIBLE);
        this.messageView.setVisibility(View.VISIBLE);
        cardNumberField.setVisibility(View.GONE);

        if ( (!expiryDateProvided) && expiryInputEnabled )
            expiryField.setVisibility(View.VISIBLE);
        else
            expiryField.setVisibility(View.GONE);

        PasswordMask.setMaskingDisabled(false);
    }

    /**
     * Replaces the form with a red unsupported-card message and a close button.
     */
    final void showUnsupportedCard()
    {
        // The key-in button is only offered here when the screen is already in manual entry.
        this.keyInButton.setVisibility(scanStep == EntryMode.ENTER_CARD_DETAILS_MANUALLY ? View.VISIBLE: View.GONE);
        this.submitButton.setVisibility(View.GONE);
        this.progressPieButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.GONE);
        cardNumberField.setVisibility(View.GONE);

        if ( (!expiryDateProvided) && expiryInputEnabled )
            expiryField.setVisibility(View.VISIBLE);
        else
            expiryField.setVisibility(View.GONE);

        messageView.setText(NetswipeStrings.getString(this, "error_message_card_unsupported"));
        messageView.setVisibility(View.VISIBLE);
        messageView.setTextColor(Color.RED);
    }

    /**
     * Hides the submit and pie buttons and the scan image, then shows the message in red with
     * either retry or close.
     */
    final void showError(String errorMessage, boolean allowRetry)
    {
        if ( allowRetry && retryPossible )
        {
            this.retryButton.setVisibility(View.VISIBLE);
            this.closeButton.setVisibility(View.GONE);
        }
        else
        {
            this.retryButton.setVisibility(View.GONE);
            this.closeButton.setVisibility(View.VISIBLE);
        }

        if ( keyInEnabled )
            this.keyInButton.setVisibility(View.VISIBLE);

        this.submitButton.setVisibility(View.GONE);
        this.progressPieButton.setVisibility(View.GONE);
        this.scanImageView.setVisibility(View.GONE);
        // A null or empty message falls back to the generic scanning error text.
        if ((errorMessage != null) && (!errorMessage.equals("")))
            this.messageView.setText(errorMessage);
        else
            this.messageView.setText(NetswipeStrings.getString(this, "scanning_error"));

        messageView.setVisibility(View.VISIBLE);
        messageView.setTextColor(Color.RED);
    }

    /**
     * Leaves the pie button as the only action and starts its pie display.
     */
    private void showPieButtonOnly()
    {
        expiryField.setVisibility(View.GONE);
        cvcField.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        progressPieButton.setVisibility(View.VISIBLE);
        progressPieButton.setShowPie(true);
    }
}
