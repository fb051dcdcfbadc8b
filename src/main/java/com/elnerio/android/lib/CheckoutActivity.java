/*
 * Hosts a checkout flow driven by the extras of its launch Intent. onCreate reads those extras,
 * falling back to deprecated keys, and writes flags, colors, user details, an invoice and the
 * validated currency, amount and app key into the shared CheckoutSession singleton. Any setup
 * failure sets FORCE_EXIT and calls showError, which returns a canceled result with an error code
 * and message. onStart then does nothing if FORCE_EXIT is set; otherwise it runs a subscription
 * check or cancel task, or attaches CheckoutFlow and starts an init task. onActivityResult,
 * onPause and onConfigurationChanged keep the CheckoutFlow dialogs and the session's orientation
 * flags in step.
 */
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.widget.ListView;

import com.elnerio.android.lib.request.CancelSubscriptionRequest;
import com.elnerio.android.lib.request.CheckSubscriptionRequest;
import com.elnerio.android.lib.request.InitRequest;
import com.elnerio.android.lib.request.InitializeRequest;
import com.elnerio.android.lib.request.RememberUserRequest;
import com.elnerio.android.lib.billing.InfoDialog;
import com.elnerio.android.lib.billing.CreditCardFormView;
import com.elnerio.android.lib.billing.PatternDialog;
import com.elnerio.android.lib.billing.SelectPaymentTypeDialog;
import com.elnerio.android.lib.billing.ThankYouPage;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.PaymentTask;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.TrxItems;
import com.elnerio.android.lib.model.ZooZInvoice;
import com.elnerio.android.lib.model.ZooZSubscription;
import com.elnerio.android.lib.model.subscription.SubscriptionAction;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundSourceStatus;
import com.elnerio.android.lib.model.PayPalPaymentMethod;
import com.elnerio.android.lib.model.UserDetails;

import java.util.Locale;

/**
 * This Activity is your window into the Checkout flow. It acts as an interface
 * for the net of Dialogs which display the different Checkout screen, and
 * manages the interaction with the user and the server all the way. To use the
 * Checkout Activity, simply start it with the given Intent.
 */
public class CheckoutActivity extends Activity {

	/**
	 * Log tag used by every log call in this class; it is the simple class name, so it follows any
	 * rename of the class.
	 */
	public static final String TAG = CheckoutActivity.class.getSimpleName();

	/**
	 * Keys of the Intent extras that a caller sets before starting the Activity; onCreate looks
	 * each one up by this exact string, so callers should pass the constants rather than retype
	 * the text.
	 */
	public static final String ZOOZ_APP_KEY = "com.elnerio.android.lib.ZOOZ_APP_KEY";
	public static final String ZOOZ_AMOUNT = "com.elnerio.android.lib.ZOOZ_AMOUNT";
    /**
     * Read together with the deprecated CURRENCY_CODE key; a missing or empty value stops the
     * checkout unless the launch is a subscription cancel or check.
     */
    public static final String ZOOZ_CURRENCY_CODE = "com.elnerio.android.lib.ZOOZ_CURRENCY_CODE";
	public static final String ZOOZ_IS_SANDBOX = "com.elnerio.android.lib.ZOOZ_IS_SANDBOX";
	/**
	 * UserDetails is given the whole extras bundle, so this and the other user and address keys
	 * are read there rather than in this class.
	 */
	public static final String ZOOZ_USER_ADDITIONAL_DETAILS = "com.elnerio.android.lib.ZOOZ_USER_ADDITIONAL_DETAILS";
    //USER
    public static final String ZOOZ_USER_FIRST_NAME = "com.elnerio.android.lib.ZOOZ_USER_FIRST_NAME";
	/**
	 * Every key in this group is matched by its exact string.
	 */
	public static final String ZOOZ_USER_LAST_NAME = "com.elnerio.android.lib.ZOOZ_USER_LAST_NAME";
    /**
     * Only the constant is guaranteed to match, so callers should not hand-type the key.
     */
    public static final String ZOOZ_USER_PHONE_COUNTRY_CODE = "com.elnerio.android.lib.ZOOZ_USER_PHONE_COUNTRY_CODE";
    /**
     * Matched by exact string like the other user keys above.
     */
    public static final String ZOOZ_USER_PHONE_NUMBER = "com.elnerio.android.lib.ZOOZ_USER_PHONE_NUMBER";
    /**
     * Matched by exact string like the other user keys above.
     */
    public static final String ZOOZ_USER_EMAIL = "com.elnerio.android.lib.ZOOZ_USER_EMAIL";
    //ADDRESS
    public static final String ZOOZ_ADDRESS_BILLING_STREET = "com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STREET";
	/**
	 * Each address key is matched as an exact string, so a caller must use the constant.
	 */
	public static final String ZOOZ_ADDRESS_SHIPPING_STREET = "com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_STREET";
    /**
     * Matched by exact string like the other address keys.
     */
    public static final String ZOOZ_ADDRESS_BILLING_CITY = "com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_CITY";
    /**
     * Matched by exact string like the other address keys.
     */
    public static final String ZOOZ_ADDRESS_SHIPPING_CITY = "com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_CITY";
    /**
     * Matched by exact string like the other address keys.
     */
    public static final String ZOOZ_ADDRESS_BILLING_STATE = "com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STATE";
    /**
     * Matched by exact string like the other address keys.
     */
    public static final String ZOOZ_ADDRESS_SHIPPING_STATE = "com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_STATE";
    /**
     * The four country and zip keys use a prefix without the lib segment, which is why passing the
     * constants matters more than copying the text of a neighbouring key.
     */
    public static final String ZOOZ_ADDRESS_BILLING_COUNTRY_CODE = "com.elnerio.android.ZOOZ_ADDRESS_BILLING_COUNTRY_CODE";
    public static final String ZOOZ_ADDRESS_SHIPPING_COUNTRY_CODE = "com.elnerio.android.ZOOZ_ADDRESS_SHIPPING_COUNTRY_CODE";
    public static final String ZOOZ_ADDRESS_BILLING_ZIP_CODE = "com.elnerio.android.ZOOZ_ADDRESS_BILLING_ZIP_CODE";
    public static final String ZOOZ_ADDRESS_SHIPPING_ZIP_CODE = "com.elnerio.android.ZOOZ_ADDRESS_SHIPPING_ZIP_CODE";

    
	/**
	 * Boolean extra; onCreate ORs it with the deprecated DONATE_TEXT key and stores the result as
	 * DONATE_TEXT in the session.
	 */
	public static final String ZOOZ_DONATE_TEXT = "com.elnerio.android.lib.ZOOZ_DONATE_TEXT";
	/**
	 * Boolean extra; when it or ORIENTATION_ALWAYS_PORTRAIT is true, onCreate locks the Activity
	 * to portrait and sets IS_FORCE_PORTRAIT, which also makes onConfigurationChanged return
	 * early.
	 */
	public static final String ZOOZ_FORCE_PORTRAIT_ORIENTATION = "com.elnerio.android.lib.ZOOZ_FORCE_PORTRAIT_ORIENTATION";

	/**
	 * Result extra keys written by showError: the code is always 1 and the message is the text
	 * shown in the error dialog.
	 */
	public static final String ZOOZ_ERROR_CODE = "com.tactus.android.lib.ZOOZ_ERROR_CODE";
	/**
	 * Holds the same text that showError displays to the user.
	 */
	public static final String ZOOZ_ERROR_MSG = "com.tactus.android.lib.ZOOZ_ERROR_MSG";

	/**
	 * Keys for transaction identifiers, kept alongside the other public extra names.
	 */
	public static final String ZOOZ_TRANSACTION_ID = "com.elnerio.android.lib.ZOOZ_TRANSACTION_ID";
	/**
	 * Paired with ZOOZ_TRANSACTION_ID above.
	 */
	public static final String ZOOZ_TRANSACTION_DISPLAY_ID = "com.elnerio.android.lib.ZOOZ_TRANSACTION_DISPLAY_ID";
	
	/**
	 * Boolean extra stored as MANDATORY_PATTERN; onPause reads it when deciding whether to send
	 * the remember-user request.
	 */
	public static final String ZOOZ_REQUIRE_PATTERN = "com.elnerio.android.lib.ZOOZ_REQUIRE_PATTERN";
	/**
	 * Boolean extra ORed with ZIP_CODE_REQUIRED and stored under that session key.
	 */
	public static final String ZOOZ_REQUIRE_ZIP_CODE = "com.elnerio.android.lib.ZOOZ_REQUIRE_ZIP_CODE";
	
    /**
     * Serializable invoice extra; when present it wins over any transaction items built from the
     * deprecated keys.
     */
    public static final String ZOOZ_INVOICE = "com.elnerio.android.lib.ZOOZ_INVOICE";

    /**
     * Serializable subscription extra; its presence makes the Activity read
     * ZOOZ_SUBSCRIPTION_ACTION as well.
     */
    public static final String ZOOZ_SUBSCRIPTION = "com.elnerio.android.lib.ZOOZ_SUBSCRIPTION";

    /**
     * Keys for the fund source type and the last four digits.
     */
    public static final String ZOOZ_FUND_SOURCE_TYPE = "com.elnerio.android.lib.ZOOZ_FUND_SOURCE_TYPE";
    /**
     * Paired with ZOOZ_FUND_SOURCE_TYPE above.
     */
    public static final String ZOOZ_LAST_FOUR_DIGITS = "com.elnerio.android.lib.ZOOZ_LAST_FOUR_DIGITS";

    /**
     * String extra that onStart upper-cases with Locale.US before storing it, so "gold" and "GOLD"
     * give the same session value.
     */
    public static final String ZOOZ_CARRIER_BILLING_PRICE_LEVEL = "com.elnerio.android.lib.ZOOZ_CARRIER_BILLING_PRICE_LEVEL";
    /**
     * Boolean extra copied into the session by onStart, defaulting to false.
     */
    public static final String ZOOZ_SET_PRICE_BY_CARRIER_BILLING = "com.elnerio.android.lib.ZOOZ_SET_PRICE_BY_CARRIER_BILLING";
    /**
     * Attribute keys for billing and shipping name and phone fields, matched by exact string.
     */
    public static final String ZOOZ_ADDRESS_BILLING_FIRST_NAME_ATTRIBUTE = "com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_FIRST_NAME_ATTRIBUTE";
    public static final String ZOOZ_ADDRESS_BILLING_LAST_NAME_ATTRIBUTE = "com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_LAST_NAME_ATTRIBUTE";
    public static final String ZOOZ_ADDRESS_BILLING_PHONE_COUNTRY_CODE_ATTRIBUTE = "com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_PHONE_COUNTRY_CODE_ATTRIBUTE";
    public static final String ZOOZ_ADDRESS_BILLING_PHONE_NUMBER_ATTRIBUTE = "com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_PHONE_NUMBER_ATTRIBUTE";
    /**
     * Shipping counterparts of the billing attribute keys.
     */
    public static final String ZOOZ_ADDRESS_SHIPPING_FIRST_NAME_ATTRIBUTE = "com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_FIRST_NAME_ATTRIBUTE";
    public static final String ZOOZ_ADDRESS_SHIPPING_LAST_NAME_ATTRIBUTE = "com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_LAST_NAME_ATTRIBUTE";
    public static final String ZOOZ_ADDRESS_SHIPPING_PHONE_COUNTRY_CODE_ATTRIBUTE = "com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_PHONE_COUNTRY_CODE_ATTRIBUTE";
    public static final String ZOOZ_ADDRESS_SHIPPING_PHONE_NUMBER_ATTRIBUTE = "com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_PHONE_NUMBER_ATTRIBUTE";


    /**
     * When true, onCreate skips reading and checking the amount, so an authorize-only launch needs
     * no ZOOZ_AMOUNT.
     */
    public static final String ZOOZ_IS_AUTHORIZE = "com.elnerio.android.lib.ZOOZ_IS_AUTHORIZE";
    /**
     * Keys for the payment status and the response error code and message.
     */
    public static final String ZOOZ_PAYMENT_STATUS = "com.elnerio.android.lib.ZOOZ_PAYMENT_STATUS";
    public static final String ZOOZ_RESPONSE_ERROR_CODE = "com.elnerio.android.lib.ZOOZ_RESPONSE_ERROR_CODE";
    public static final String ZOOZ_RESPONSE_ERROR_MESSAGE = "com.elnerio.android.lib.ZOOZ_RESPONSE_ERROR_MESSAGE";

    /**
     * Boolean extra; when true, onCreate first probes the camera and exits with an error if it
     * cannot be opened.
     */
    public static final String ZOOZ_IXREREX = "com.elnerio.android.lib.ZOOZ_IXREREX";
    /**
     * Keys for the token, secret and app name that go with ZOOZ_IXREREX.
     */
    public static final String ZOOZ_IXREREX_API_TOKEN = "com.elnerio.android.lib.ZOOZ_IXREREX_API_TOKEN";
    public static final String ZOOZ_IXREREX_API_SECRET = "com.elnerio.android.lib.ZOOZ_IXREREX_API_SECRET";
    /**
     * Of this group, only the app name is read in this class, in onStart.
     */
    public static final String ZOOZ_IXREREX_APP_NAME = "com.elnerio.android.lib.ZOOZ_IXREREX_APP_NAME";

    /**
     * Hex color string such as "336699"; see the parsing in onCreate for how the alpha byte is
     * forced.
     */
    public static final String ZOOZ_HEADER_BACKGROUND_COLOR = "com.elnerio.android.lib.ZOOZ_HEADER_BACKGROUND_COLOR";
    /**
     * Parsed the same way as the background color.
     */
    public static final String ZOOZ_HEADER_TITLE_COLOR = "com.elnerio.android.lib.ZOOZ_HEADER_TITLE_COLOR";
    /**
     * Boolean extra that defaults to true when absent, unlike most other flags here.
     */
    public static final String ZOOZ_IS_CARD_HOLDER_NAME_REQUIRED = "com.elnerio.android.lib.ZOOZ_IS_CARD_HOLDER_NAME_REQUIRED";
    /**
     * String extra copied unchecked into the session, so the stored value is null when it is
     * absent.
     */
    public static final String ZOOZ_CALLBACK_ACTION = "com.elnerio.android.lib.ZOOZ_CALLBACK_ACTION";
    /**
     * Boolean extra copied into the session, defaulting to false.
     */
    public static final String ZOOZ_KIOSK_MODE = "com.elnerio.android.lib.ZOOZ_KIOSK_MODE";
    /**
     * String extra copied into the session by onStart.
     */
    public static final String ZOOZ_ERROR_MESSAGE_SUFFIX = "com.elnerio.android.lib.ZOOZ_ERROR_MESSAGE_SUFFIX";

    /**
     * Must name a SubscriptionAction constant exactly, for example "cancel" or "check"; see
     * parseSubscriptionAction.
     */
    public static final String ZOOZ_SUBSCRIPTION_ACTION = "com.elnerio.android.lib.ZOOZ_SUBSCRIPTION_ACTION";

    /**
     * Boolean extra copied into the session, defaulting to false.
     */
    public static final String ZOOZ_IS_FINISH_CALLBACK = "com.elnerio.android.lib.ZOOZ_IS_FINISH_CALLBACK";

    /**
     * Broadcast action that FinishReceiver is registered for in onCreate; sending a broadcast with
     * this action reaches the Activity through that receiver.
     */
    public static final String FINISH_ZOOZ = "FINISH_ZOOZ";

	/**
	 * @category deprecated
	 * @see #ZOOZ_APP_KEY
	 */
	@Deprecated
	public static final String APP_KEY = "com.elnerio.android.lib.EXTRA_APP_KEY";
	/**
	 * @category deprecated
	 * @see #ZOOZ_AMOUNT
	 */
	@Deprecated
	public static final String PAY_AMOUNT = "com.elnerio.android.lib.EXTRA_PAY_AMOUNT";
	/**
	 * @category deprecated
	 * @see #ZOOZ_CURRENCY_CODE
	 */
	@Deprecated
	public static final String CURRENCY_CODE = "com.elnerio.android.lib.EXTRA_CURRENCY_CODE";
	/**
	 * @category deprecated
	 * @see #ZOOZ_IS_SANDBOX
	 */
	@Deprecated
	public static final String IS_SANDBOX = "com.elnerio.android.lib.IS_SANDBOX";
	/**
	 * @category deprecated
	 */
	@Deprecated
	public static final String IS_PAYPAL_ACCEPTED = "com.elnerio.android.lib.IS_PAYPAL_ACCEPTED";
	/**
	 * @category deprecated
	 * @see #ZOOZ_USER_ADDITIONAL_DETAILS
	 */
	@Deprecated
	public static final String USER_EXTRA_ATTRIBUTE = "com.elnerio.android.lib.USER_EXTRA_ATTRIBUTE";
	/**
	 * @category deprecated
	 * @see #ZOOZ_USER_ADDITIONAL_DETAILS
	 */
	@Deprecated
	public static final String USER_EXTRA = "com.elnerio.android.lib.USER_EXTRA";
	/**
	 * Older user and address keys; UserDetails gets the full extras bundle, so values under these
	 * keys also reach it.
	 */
	@Deprecated
	public static final String BILLING_ADDRESS_COUNTRY_ATTRIBUTE = "com.elnerio.android.lib.BILLING_ADDRESS_COUNTRY_ATTRIBUTE";
	@Deprecated
	public static final String BILLING_ADDRESS_STATE_ATTRIBUTE = "com.elnerio.android.lib.BILLING_ADDRESS_STATE_ATTRIBUTE";
	@Deprecated
	public static final String BILLING_ADDRESS_CITY_ATTRIBUTE = "com.elnerio.android.lib.BILLING_ADDRESS_CITY_ATTRIBUTE";
	@Deprecated
	public static final String BILLING_ADDRESS_STREET_ATTRIBUTE = "com.elnerio.android.lib.BILLING_ADDRESS_STREET_ATTRIBUTE";
	@Deprecated
	public static final String BILLING_ADDRESS_ZIP_ATTRIBUTE = "com.elnerio.android.lib.BILLING_ADDRESS_ZIP_ATTRIBUTE";
	@Deprecated
	public static final String SHIPPING_ADDRESS_COUNTRY_ATTRIBUTE = "com.elnerio.android.lib.SHIPPING_ADDRESS_COUNTRY_ATTRIBUTE";
	@Deprecated
	public static final String SHIPPING_ADDRESS_STATE_ATTRIBUTE = "com.elnerio.android.lib.SHIPPING_ADDRESS_STATE_ATTRIBUTE";
	@Deprecated
	public static final String SHIPPING_ADDRESS_CITY_ATTRIBUTE = "com.elnerio.android.lib.SHIPPING_ADDRESS_CITY_ATTRIBUTE";
	@Deprecated
	public static final String SHIPPING_ADDRESS_STREET_ATTRIBUTE = "com.elnerio.android.lib.SHIPPING_ADDRESS_STREET_ATTRIBUTE";
	@Deprecated
	public static final String SHIPPING_ADDRESS_ZIP_ATTRIBUTE = "com.elnerio.android.lib.SHIPPING_ADDRESS_ZIP_ATTRIBUTE";
	@Deprecated
	public static final String FIRST_NAME_ATTRIBUTE = "com.elnerio.android.lib.FIRST_NAME_ATTRIBUTE";
	@Deprecated
	public static final String FIRST_NAME = "com.elnerio.android.lib.FIRST_NAME";
	@Deprecated
	public static final String LAST_NAME_ATTRIBUTE = "com.elnerio.android.lib.LAST_NAME_ATTRIBUTE";
	@Deprecated
	public static final String LAST_NAME = "com.elnerio.android.lib.LAST_NAME";
	@Deprecated
	public static final String COUNTRY_CODE = "com.elnerio.android.lib.COUNTRY_CODE";
	@Deprecated
	public static final String PHONE_NUMBER_ATTRIBUTE = "com.elnerio.android.lib.PHONE_NUMBER_ATTRIBUTE";
	@Deprecated
	public static final String PHONE_NUMBER = "com.elnerio.android.lib.PHONE_NUMBER";
	@Deprecated
	public static final String EMAIL_ADDRESS_ATTRIBUTE = "com.elnerio.android.lib.EMAIL_ADDRESS_ATTRIBUTE";
	@Deprecated
	public static final String EMAIL_ADDRESS = "com.elnerio.android.lib.EMAIL_ADDRESS";
	@Deprecated
	public static final String ADDRESS_COUNTRY = "com.elnerio.android.lib.ADDRESS_COUNTRY";
	@Deprecated
	public static final String ADDRESS_STATE = "com.elnerio.android.lib.ADDRESS_STATE";
	@Deprecated
	public static final String ADDRESS_CITY = "com.elnerio.android.lib.ADDRESS_CITY";
	@Deprecated
	public static final String ADDRESS_STREET = "com.elnerio.android.lib.ADDRESS_STREET";
	@Deprecated
	public static final String ADDRESS_ZIP_ATTRIBUTE = "com.elnerio.android.lib.ADDRESS_ZIP_ATTRIBUTE";
	@Deprecated
	public static final String ADDRESS_ZIP = "com.elnerio.android.lib.ADDRESS_ZIP";
	/**
	 * @category deprecated
	 * @see #ZOOZ_INVOICE
	 */
	@Deprecated
	public static final String TRX_NUM = "com.elnerio.android.lib.TRX_NUM";
	/**
	 * @category deprecated
	 * @see #ZOOZ_INVOICE
	 */
	@Deprecated
	public static final String TRANSACTION_ADDITIONAL_INFO = "com.elnerio.android.lib.TRANSACTION_ADDITIONAL_INFO";
	/**
	 * @category deprecated
	 * @see #ZOOZ_INVOICE
	 */
	@Deprecated
	public static final String TRX_ITEMS = "com.elnerio.android.lib.TRX_ITEMS";
	/**
	 * @category deprecated
	 * @see #ZOOZ_INVOICE
	 */
	@Deprecated
	public static final String TRANSACTION_ITEMS = "com.elnerio.android.lib.TRANSACTION_ITEMS";
	/**
	 * @category deprecated
	 * @see #ZOOZ_DONATE_TEXT
	 */
	@Deprecated
	public static final String DONATE_TEXT = "com.elnerio.android.lib.DONATE_TEXT";
	/**
	 * @category deprecated
	 * @see #ZOOZ_FORCE_PORTRAIT_ORIENTATION
	 */
	@Deprecated
	public static final String ORIENTATION_ALWAYS_PORTRAIT = "com.elnerio.android.lib.ORIENTATION_ALWAYS_PORTRAIT";

	/**
	 * @category deprecated
	 * @see #ZOOZ_TRANSACTION_DISPLAY_ID
	 */
	@Deprecated
	public static final String ZOOZ_TOKEN_ID = "com.tactus.android.lib.ZOOZ_TOKEN_ID";
	/**
	 * @category deprecated
	 * @see #ZOOZ_TRANSACTION_DISPLAY_ID
	 */
	@Deprecated
	public static final String ZOOZ_TRX_ID = "com.tactus.android.lib.ZOOZ_TRX_ID";

	/**
	 * @category deprecated
	 * @see #ZOOZ_REQUIRE_PATTERN
	 */
	@Deprecated
	public static final String MANDATORY_PATTERN = "com.elnerio.android.lib.MANDATORY_PATTERN";

	/**
	 * @category deprecated
	 * @see #ZOOZ_REQUIRE_ZIP_CODE
	 */
	@Deprecated
	public static final String ZIP_CODE_REQUIRED = "com.elnerio.android.lib.ZIP_CODE_REQUIRED";
	/**
	 * Older country keys; like the newer country keys they use the prefix without the lib segment.
	 */
	@Deprecated
	public static final String ZOOZ_ADDRESS_BILLING_COUNTRY = "com.elnerio.android.ZOOZ_ADDRESS_BILLING_COUNTRY";
    @Deprecated
    public static final String ZOOZ_ADDRESS_SHIPPING_COUNTRY = "com.elnerio.android.ZOOZ_ADDRESS_SHIPPING_COUNTRY";

	/**
	 * Created and registered near the end of onCreate and unregistered in finish; it stays null if
	 * onCreate returns early, such as after the camera probe fails.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Matches only the FINISH_ZOOZ action.
	 */
	private IntentFilter intentFilter;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Logged before super.onCreate so the start is recorded even if setup fails later.
		Log.i(TAG, "Start ZooZ CheckoutActivity");
		// Must run before requestWindowFeature below, which only works before content is set.
		super.onCreate(savedInstanceState);

		// Decide if to show the Checkout layout in Portrait mode or
		// it should match the current layout
		boolean isPortrait = ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false);

		// Either the new key or the deprecated one is enough to force portrait.
		if ((getIntent().getBooleanExtra(ZOOZ_FORCE_PORTRAIT_ORIENTATION, false))
				|| (getIntent().getBooleanExtra(ORIENTATION_ALWAYS_PORTRAIT, false))) {
			// Disable changing the layout between "landscape" & "portrait"
			CheckoutSession.getInstance().put("IS_FORCE_PORTRAIT", true);
			// IS_PORTRAIT is forced true even if the device is currently held in landscape,
			// because the requested orientation below will rotate the screen to portrait.
			CheckoutSession.getInstance().put("IS_PORTRAIT", true);
			// Locks the orientation; IS_FORCE_PORTRAIT stored above also makes
			// onConfigurationChanged return before touching any state.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Check if the device is a tablet
			boolean isTablet = (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources()
					.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE));

			// In this branch IS_TABLET is written only when true; on a phone the key is left as it
			// was.
			if (isTablet) {
				CheckoutSession.getInstance().put("IS_TABLET", true);
			}
		} else {
			// Records the orientation at launch; onConfigurationChanged flips this value on each
			// later change, so it must start correct here.
			CheckoutSession.getInstance().put("IS_PORTRAIT", isPortrait);

			// Follow the device sensor
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			// Check if the device is a tablet
			boolean isTablet = (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources()
					.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE));

			if (isTablet) {
				// Unlike the forced-portrait branch, both outcomes are written here.
				CheckoutSession.getInstance().put("IS_TABLET", true);
			} else {
				// Explicit false so a value left in the shared session from an earlier launch
				// cannot carry over.
				CheckoutSession.getInstance().put("IS_TABLET", false);
			}

		}

		// Hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// True if either the new or the deprecated pattern key is true.
		boolean mandatoryPattern = (getIntent().getBooleanExtra(ZOOZ_REQUIRE_PATTERN, false))
				|| (getIntent().getBooleanExtra(MANDATORY_PATTERN, false));
		// onPause reads this key together with REMEMBER_USER_DETAILS and IS_PIN_SET.
		CheckoutSession.getInstance().put("MANDATORY_PATTERN", mandatoryPattern);

		// True if either the new or the deprecated zip key is true.
		boolean zipCodeRequired = (getIntent().getBooleanExtra(ZOOZ_REQUIRE_ZIP_CODE, false))
				|| (getIntent().getBooleanExtra(ZIP_CODE_REQUIRED, false));
		// Stored for the card form screens to read from the session.
		CheckoutSession.getInstance().put("ZIP_CODE_REQUIRED", zipCodeRequired);

		// Must come before the IXREREX check below and before onStart, since both fetch the
		// TelephonyManager from the session.
		CheckoutSession.getInstance().initTelephonyManager(this);

		// Gets the whole extras bundle, so user and address values come from the new keys, the
		// deprecated ones or both, depending on UserDetails.
		CheckoutSession.getInstance().setUserDetails(new UserDetails(getIntent().getExtras(), this));

		// Sandbox is on when either the new or the deprecated key is true; the default is off.
		boolean isSandbox = getIntent().getBooleanExtra(ZOOZ_IS_SANDBOX, false) || (getIntent().getBooleanExtra(IS_SANDBOX, false));
		// Logs the sandbox decision so it can be checked at runtime.
		Log.i(TAG, "Is sandbox: " + isSandbox);
		// Stored for later requests to read from the session.
		CheckoutSession.getInstance().put("IS_SANDBOX", isSandbox);

        // Read again in onStart into the same session key; here it is needed early because the
        // amount check below depends on it.
        boolean isAuthorize = getIntent().getBooleanExtra(ZOOZ_IS_AUTHORIZE, false);
        // Logs the authorize decision so it can be checked at runtime.
        Log.i(TAG, "Is authorize: " + isAuthorize);
        // The amount check further down reads this key back from the session.
        CheckoutSession.getInstance().put("IS_AUTHORIZE", isAuthorize);

		// ResourceLoader must be initialized before any showError call, because every error text
		// below comes from ResourceLoader.getString.
		DimenUtils.init(this);
		// Any showError call before this line would fail to build its message text.
		ResourceLoader.init(this);

		// Initialize keys
		DeviceSignature.useSandboxKeys();

        // Checked for every launch but only used when the IXREREX extra is true.
        boolean deviceCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // Logged and used in two places below, the camera probe and the IXREREX session flag.
        boolean ixrerex = getIntent().getBooleanExtra(ZOOZ_IXREREX,false);
        // Logs the IXREREX decision so it can be checked at runtime.
        Log.i(TAG, "Ixrerex: " + ixrerex);
        // The probe runs only when the flag is requested, so other launches never touch the
        // camera.
        if(ixrerex){
            // Fail early when the camera cannot be opened
            try {
                // Opening and immediately releasing the camera tests access; Camera.open throws a
                // RuntimeException when the camera is in use, missing or not permitted.
                Camera camera = Camera.open();
                // Released at once so the camera is not held by the checkout.
                camera.release();
            } catch (RuntimeException e) {
                // FORCE_EXIT makes onStart skip all work; returning here also skips registering
                // the receiver, which is why finish tolerates an unregistered receiver.
                CheckoutSession.getInstance().put("FORCE_EXIT", true);
                // The message names the CAMERA permission between two localized strings.
                showError(ResourceLoader.getString(R.string.missing_permission) + "CAMERA" + ResourceLoader.getString(R.string.missing_premission_instructions));
                // Stops setup before the receiver is registered and before any input is validated.
                return;
            }
        }

        // Logs the camera feature result used for the IXREREX flag.
        Log.i(TAG,"Camera: " + deviceCamera);

        // IXREREX is written only when the ZOOZ_IXREREX extra is true, and it also needs a camera
        // feature. A device id equal to this exact string turns it off.
        if (ixrerex) {
            // Comes from initTelephonyManager above and is null-checked here before use.
            TelephonyManager tm = CheckoutSession.getInstance().getTelephonyManager();
            // Compares the device id with the fixed literal.
            if(tm != null && "000000000000000".equals(tm.getDeviceId())){
                // Written as false when the device id matches the literal.
                CheckoutSession.getInstance().put("IXREREX", false);
            }else {
                // Inside this branch ixrerex is already true, so the stored value equals whether
                // the device reports a camera feature.
                CheckoutSession.getInstance().put("IXREREX", ixrerex && deviceCamera);
            }
        }

        // Looks up the item list under TRANSACTION_ITEMS first, then TRX_ITEMS, then falls back to
        // an empty TrxItems, so trxItems is never null below.
        TrxItems trxItems = (TrxItems) getIntent().getSerializableExtra(TRANSACTION_ITEMS);
        // Second chance for the item list under the older key.
        if(trxItems == null) {
            // Reads the older TRX_ITEMS key.
            trxItems = (TrxItems) getIntent().getSerializableExtra(TRX_ITEMS);
        }
        // Last fallback so the calls below never see null.
        if(trxItems == null){
            // An empty item list is used when neither key holds one.
            trxItems = new TrxItems();
        }
        // Only null fields are filled from the separate extras, so a number already inside the
        // item object wins over TRX_NUM.
        if(trxItems.getTrxNum() == null) {
            // Fills the number from the separate TRX_NUM extra.
            trxItems.setTrxNum(getIntent().getStringExtra(TRX_NUM));
        }
        // Same rule for the additional details.
        if(trxItems.getTrxAdditionalDetails() == null) {
            // Fills the details from the separate TRANSACTION_ADDITIONAL_INFO extra.
            trxItems.setTrxAdditionalDetails(getIntent().getStringExtra(TRANSACTION_ADDITIONAL_INFO));
        }

        // When ZOOZ_INVOICE is supplied it is used as is and the item fields gathered above are
        // ignored.
        ZooZInvoice invoice = (ZooZInvoice) getIntent().getSerializableExtra(ZOOZ_INVOICE);
        // Without an invoice extra, one is built from the item fields.
        if(invoice == null){
            // The built invoice copies the number, details and items string.
            invoice = new ZooZInvoice();
            // Copies the details.
            invoice.setInvoiceAdditionalDetails(trxItems.getTrxAdditionalDetails());
            // Copies the number.
            invoice.setInvoiceNumber(trxItems.getTrxNum());
            // Copies the items string.
            invoice.setInvoiceItemsString(trxItems.getTrxItemsString());
        }
        // Stored in the session whether supplied or built.
        CheckoutSession.getInstance().setInvoice(invoice);

		// Either the new or the deprecated key turns this flag on.
		CheckoutSession.getInstance().put("DONATE_TEXT",
                (getIntent().getBooleanExtra(ZOOZ_DONATE_TEXT, false)) || (getIntent().getBooleanExtra(DONATE_TEXT, false)));

		// Initialized after the sandbox flag is stored in the session.
		ServerClient.getInstance().init(this);

        // Example: "336699" parses to 0x336699, and ORing with 0xFF000000 gives 0xFF336699, a
        // fully opaque color. An eight-digit value such as "80FF0000" is above the int range, so
        // parseInt throws and the color falls back to 0x00000000.
        String hexColor = getIntent().getStringExtra(ZOOZ_HEADER_BACKGROUND_COLOR);
        // Only parsed when the extra is present.
        if (hexColor != null) {
            // parseInt with radix 16 takes hex digits only; a leading "#" is not accepted.
            try {
                // Radix 16, so "FF" gives 255.
                int value = Integer.parseInt(hexColor, 16);
                // The top byte is set to 0xFF, so any alpha given in a shorter value is replaced
                // by full opacity.
                int colorToUse = (0xFF000000 | value);
                // Stored as an int color.
                CheckoutSession.getInstance().put("HEADER_BACKGROUND_COLOR", colorToUse);
            } catch (NumberFormatException e) {
                // An unparsable value is logged and treated like a missing one.
                Log.e(TAG, e.getMessage());
                // Zero is stored both for a missing value and for an unparsable one.
                CheckoutSession.getInstance().put("HEADER_BACKGROUND_COLOR", 0x00000000);
            }
        } else {
            // Zero is also the default when the extra is absent.
            CheckoutSession.getInstance().put("HEADER_BACKGROUND_COLOR", 0x00000000);
        }

        // Parsed exactly like the header background color above.
        String titleHexColor = getIntent().getStringExtra(ZOOZ_HEADER_TITLE_COLOR);
        // Only parsed when the extra is present.
        if (titleHexColor != null) {
            // Same radix-16 parse as the background color.
            try {
                // Radix 16.
                int titleValue = Integer.parseInt(titleHexColor, 16);
                // The top byte is forced to 0xFF.
                int titleColor = (0xFF000000 | titleValue);
                // Stored as an int color.
                CheckoutSession.getInstance().put("HEADER_TITLE_COLOR", titleColor);
            } catch (NumberFormatException e) {
                // An unparsable value is logged.
                Log.e(TAG, e.getMessage());
                // Falls back to zero.
                CheckoutSession.getInstance().put("HEADER_TITLE_COLOR", 0x00000000);
            }
        } else {
            // Zero is the default when the extra is absent.
            CheckoutSession.getInstance().put("HEADER_TITLE_COLOR", 0x00000000);
        }

        // Defaults to true when the extra is absent, so the cardholder name is required unless the
        // caller passes false.
        CheckoutSession.getInstance().put("IS_CARD_HOLDER_NAME_REQUIRED",
                getIntent().getBooleanExtra(ZOOZ_IS_CARD_HOLDER_NAME_REQUIRED, true));

        // Stored as given, which may be null.
        CheckoutSession.getInstance().put("CALLBACK_ACTION", getIntent().getStringExtra(ZOOZ_CALLBACK_ACTION));
        // Defaults to false when absent.
        CheckoutSession.getInstance().put("KIOSK_MODE", getIntent().getBooleanExtra(ZOOZ_KIOSK_MODE, false));

        // Defaults to false when absent.
        CheckoutSession.getInstance().put("IS_FINISH_CALLBACK", getIntent().getBooleanExtra(ZOOZ_IS_FINISH_CALLBACK, false));


        // Registered before the input checks, so a launch that fails validation below still has a
        // receiver for finish to remove.
        receiver = new FinishReceiver(this);
        // Matches only FINISH_ZOOZ broadcasts.
        intentFilter = new IntentFilter(FINISH_ZOOZ);
        // Registration that finish undoes.
        registerReceiver(receiver, intentFilter);

        // Verify mandatory inputs
        Log.d(TAG, "Start verify mandatory inputs.");
        // Reads back the value stored from ZOOZ_IS_AUTHORIZE earlier in this method.
        boolean authorizeOnly = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
        // The subscription object decides whether currency and amount are required.
        ZooZSubscription zoozSubscription = (ZooZSubscription) getIntent().getSerializableExtra(ZOOZ_SUBSCRIPTION);
        // Stays false when there is no subscription extra.
        boolean isSubscription = false;
        // With a subscription present, the action is parsed here and again in onStart.
        if (zoozSubscription != null) {
            // A missing or unknown action shows its own error and yields null.
            SubscriptionAction subscriptionAction = parseSubscriptionAction();
            // A null action makes isSubscription false, so the currency and amount checks below
            // still apply.
            isSubscription = (subscriptionAction == SubscriptionAction.cancel || subscriptionAction == SubscriptionAction.check);
        }
        // The new key wins; the deprecated APP_KEY is read only when MoneyFormat.isEmpty reports
        // the new value empty.
        String appKey = getIntent().getStringExtra(ZOOZ_APP_KEY);
        // Emptiness is decided by MoneyFormat.isEmpty.
        if (MoneyFormat.isEmpty(appKey)) {
            // Falls back to the deprecated APP_KEY.
            appKey = getIntent().getStringExtra(APP_KEY);
        }
        // Same fallback rule for the currency code.
        String currencyCode = getIntent().getStringExtra(ZOOZ_CURRENCY_CODE);
        // Emptiness is decided by MoneyFormat.isEmpty.
        if (MoneyFormat.isEmpty(currencyCode)) {
            // Falls back to the deprecated CURRENCY_CODE.
            currencyCode = getIntent().getStringExtra(CURRENCY_CODE);
        }
        // Validation order is currency, then amount, then app key; the first failure shows its
        // error and returns, so only one missing input is reported per launch.
        if (MoneyFormat.isEmpty(currencyCode) && !isSubscription) {
            // Makes onStart skip all work.
            CheckoutSession.getInstance().put("FORCE_EXIT", true);
            // The message names the missing key.
            showError(ResourceLoader.getString(R.string.missing_required_parameter) + " ZOOZ_CURRENCY_CODE");
            // Stops setup so later checks do not run.
            return;
        } else {
            // For a subscription cancel or check the stored currency may be null.
            CheckoutSession.getInstance().put("CURRENCY_CODE", currencyCode);
        }

        // Authorize-only and subscription cancel or check launches never read or store PAY_AMOUNT.
        if (!authorizeOnly && !isSubscription) {
            // The typed getter returns the default when the extra holds another type, hence the
            // int retry. Example: an int extra of 25 gives 0 from getDoubleExtra, then 25 from
            // getIntExtra, so the amount is 25.0.
            Double amount = getIntent().getDoubleExtra(ZOOZ_AMOUNT, 0);
            // Zero means no usable double, so the int form is tried next.
            if (amount == 0) {
                // Handles a caller that passed the amount as an int.
                amount = (double) getIntent().getIntExtra(ZOOZ_AMOUNT, 0);
            }
            // Zero again means the deprecated PAY_AMOUNT key is tried last.
            if (amount == 0) {
                // Reads the deprecated key as a double.
                amount = getIntent().getDoubleExtra(PAY_AMOUNT, 0);
            }
            // Only a negative amount is rejected; zero, including a value missing under all keys,
            // passes through.
            if (amount < 0) {
                // Makes onStart skip all work.
                CheckoutSession.getInstance().put("FORCE_EXIT", true);
                // The message names ZOOZ_AMOUNT.
                showError(ResourceLoader.getString(R.string.invalid_value) + " ZOOZ_AMOUNT");
                // Stops setup before the app key check.
                return;
            }

            // The amount is formatted by MoneyFormat.formatUs and parsed back, so the stored value
            // is whatever that formatting keeps of the number.
            String amountString = MoneyFormat.formatUs(amount);
            // Stays 0.0 if the parse below fails.
            double finalamount = 0.0;
            // A formatted string that is not a plain number leaves the value at zero.
            try {
                // Parses the formatted text back into a number.
                finalamount = Double.parseDouble(amountString);
            } catch (NumberFormatException e) {
                // keep 0.0
            }
            // Stored as a primitive double.
            CheckoutSession.getInstance().put("PAY_AMOUNT", finalamount);
        }
        // The app key is checked last, after currency and amount.
        if (MoneyFormat.isEmpty(appKey)) {
            // Makes onStart skip all work.
            CheckoutSession.getInstance().put("FORCE_EXIT", true);
            // The message names ZOOZ_APP_KEY.
            showError(ResourceLoader.getString(R.string.missing_required_parameter) + " ZOOZ_APP_KEY");
            // Stops setup before the app key is stored.
            return;
        }
        // Stored only after it passes the empty check.
        CheckoutSession.getInstance().put("APP_KEY", appKey);
        // Reached only when all inputs passed.
        Log.d(TAG, "Finish verify mandatory inputs.");

	}

    /**
     * Reads the subscription action extra. Shows an error and returns null when
     * it is missing or not a known action.
     */
    private SubscriptionAction parseSubscriptionAction(){
        // Called both from onCreate and from onStart, so an invalid action shows its error in each
        // call.
        String subscriptionAction = getIntent().getStringExtra(ZOOZ_SUBSCRIPTION_ACTION);
        // Emptiness is decided by MoneyFormat.isEmpty.
        if(MoneyFormat.isEmpty(subscriptionAction)){
            // Makes onStart skip all work.
            CheckoutSession.getInstance().put("FORCE_EXIT", true);
            // The message names the missing key.
            showError(ResourceLoader.getString(R.string.missing_required_parameter) + " ZOOZ_SUBSCRIPTION_ACTION");
            // Callers treat null as no usable action.
            return null;
        }
        // Stays null when the name matches no constant.
        SubscriptionAction action = null;
        // Enum valueOf matches constant names exactly and case-sensitively, so "cancel" is
        // accepted but "Cancel" or " cancel" throws and leaves action null.
        try {
            // Maps the string to the enum constant.
            action = SubscriptionAction.valueOf(subscriptionAction);
        } catch (Exception e){
            // unknown action, handled below
        }

        // Unknown names reach here with a null action.
        if(action == null){
            // Makes onStart skip all work.
            CheckoutSession.getInstance().put("FORCE_EXIT", true);
            // The message names the invalid key.
            showError(ResourceLoader.getString(R.string.invalid_value) + " ZOOZ_SUBSCRIPTION_ACTION.");
            // Returns null for an unknown name.
            return null;
        } else {
            // A valid action is returned as is.
            return action;
        }
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		// Called before the FORCE_EXIT check, as the platform requires.
		super.onStart();
		// Logs entry to onStart.
		Log.d(TAG, "Start onStart");

        // Do not execute further if FORCE_EXIT
        boolean forceExit = CheckoutSession.getInstance().getBoolean("FORCE_EXIT");
        // Any failure in onCreate leaves only the error dialog working.
        if (forceExit) {
            // Returns without starting any task.
            return;
        }

        // Read again from the Intent rather than kept from onCreate.
        ZooZSubscription zoozSubscription = (ZooZSubscription) getIntent().getSerializableExtra(ZOOZ_SUBSCRIPTION);


        // A stored symmetric key decides both whether subscription requests can run and which init
        // request starts the flow.
        String symmetricKey = DeviceSignature.loadProperty(this, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
        // Subscription launches are handled here and never start the normal flow.
        if (zoozSubscription != null) {
            // Stored in the session before the chosen task is started.
            CheckoutSession.getInstance().setSubscription(zoozSubscription);
            // Parsed again from the Intent here.
            SubscriptionAction action = parseSubscriptionAction();
            // Only cancel and check are handled here; other actions break out and continue into
            // the normal flow below.
            switch (action){
                // Cancel path.
                case cancel:
                    // Both the subscription id and a stored symmetric key are needed; either
                    // missing shows the same message naming subscriptionId.
                    if(MoneyFormat.isEmpty(zoozSubscription.getSubscriptionId()) || MoneyFormat.isEmpty(symmetricKey)){
                        // Shown when either value is missing.
                        showError(ResourceLoader.getString(R.string.missing_required_parameter) + " zoozSubscription.subscriptionId");
                    } else {
                        // The task is given mode 1 for cancel.
                        new SubscriptionTask(this, this, 1).execute(new CancelSubscriptionRequest(this));
                    }
                    // Returns so the normal checkout flow is not also started.
                    return;
                // Check path.
                case check:
                    // Same requirement as the cancel case.
                    if(MoneyFormat.isEmpty(zoozSubscription.getSubscriptionId()) || MoneyFormat.isEmpty(symmetricKey)){
                        // Shown when either value is missing.
                        showError(ResourceLoader.getString(R.string.missing_required_parameter) + " zoozSubscription.subscriptionId");
                    } else {
                        // The task is given mode 0 for check.
                        new SubscriptionTask(this, this, 0).execute(new CheckSubscriptionRequest(this));
                    }
                    // Returns so the normal checkout flow is not also started.
                    return;
                // Any other action falls through to the normal checkout flow.
                default:
                    // Leaves the switch.
                    break;
            }
        }

        // Runs only when the flow has no back stack, so a return to an Activity with screens
        // already shown does not restart the flow or resend init.
        if (CheckoutFlow.getInstance().getBackStack() == null || CheckoutFlow.getInstance().getBackStack().isEmpty()) {

            // Attach & start the flow
            CheckoutFlow.getInstance().attach(this);

            // Indicate to flow manager not to get details by default
            CheckoutSession.getInstance().put("REMEMBER_USER_DETAILS", false);

            // Not null-checked here, unlike in onCreate.
            TelephonyManager tm = CheckoutSession.getInstance().getTelephonyManager();
            // Reads the SIM operator name into the session.
            CheckoutSession.getInstance().put("MOBILE_OPERATOR_NAME", tm.getSimOperatorName());
            // Reads the SIM country into the session.
            CheckoutSession.getInstance().put("MOBILE_OPERATOR_COUNTRY", tm.getSimCountryIso());
            // May be null when the extra is absent.
            String priceLevel = getIntent().getStringExtra(ZOOZ_CARRIER_BILLING_PRICE_LEVEL);
            // Only upper-cased when present.
            if (priceLevel != null) {
                // Locale.US keeps case mapping independent of the device language.
                priceLevel = priceLevel.toUpperCase(Locale.US);
            }

            // Stored after upper-casing, or null when absent.
            CheckoutSession.getInstance().put("MOBILE_OPERATOR_PRICE_LEVEL", priceLevel);
            // Defaults to false when absent.
            CheckoutSession.getInstance().put("SET_PRICE_BY_CARRIER_BILLING",
                    getIntent().getBooleanExtra(ZOOZ_SET_PRICE_BY_CARRIER_BILLING, false));

            // Re-reads the authorize flag from the Intent into the same key onCreate wrote.
            CheckoutSession.getInstance().put("IS_AUTHORIZE", getIntent().getBooleanExtra(ZOOZ_IS_AUTHORIZE, false));

            // Stores the IXREREX app name extra.
            CheckoutSession.getInstance().put("", getIntent().getStringExtra(ZOOZ_IXREREX_APP_NAME));

            // Stored as given, which may be null.
            CheckoutSession.getInstance().put("ERROR_MESSAGE_SUFFIX", getIntent().getStringExtra(ZOOZ_ERROR_MESSAGE_SUFFIX));

            // Pick the init request depending on whether a symmetric key is stored
            if (MoneyFormat.isEmpty(symmetricKey)) {
                // With no stored symmetric key, InitializeRequest is sent with task mode 0.
                new InitTask(this, this, 0).execute(new InitializeRequest(this));
            } else {
                // With a stored key, InitRequest is sent with task mode 1.
                new InitTask(this, this, 1).execute(new InitRequest(this));
            }

        }

	}

	/**
	 * Sets a canceled result carrying the error code and message, and shows an
	 * error dialog with the given message.
	 *
	 * @param message
	 *            Message which to display to the user in the error Dialog
	 */
	public final void showError(final String message) {
		// Keep the current screen orientation while the error is shown
		if (CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
			// Locks to the orientation recorded in IS_PORTRAIT so the error dialog is not rebuilt
			// by a rotation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// A landscape session locks to landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The message is logged at error level before the dialog is built.
		Log.e(TAG, message);
		// The result Intent carries only the error code and message.
		Intent intent = new Intent();
		// The error code is always 1 regardless of the cause.
		intent.putExtra(ZOOZ_ERROR_CODE, 1);
		// Carries the same text as the dialog.
		intent.putExtra(ZOOZ_ERROR_MSG, message);
		// The result is set before the dialog is shown, so whatever ends the Activity next returns
		// this canceled result unless it is replaced.
		setResult(Activity.RESULT_CANCELED, intent);
		// Built with text from ResourceLoader, which must be initialized before this call.
		InfoDialog errorDialog = new InfoDialog(this, ResourceLoader.getString(R.string.error), message, false, null, false);
		// What happens on dismissal is left to CheckoutDismissListener.
		errorDialog.setOnDismissListener(new CheckoutDismissListener(this));
		// Shown immediately.
		errorDialog.show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// requestCode is ignored; the result is handled only when the session's selected fund
		// source is a PayPalPaymentMethod.
		FundSource fundSource = (FundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");

		// Used for pay pal
		if ((fundSource != null) && (fundSource instanceof PayPalPaymentMethod)) {
			// Its status is updated below according to the result code.
			PayPalPaymentMethod ppfs = ((PayPalPaymentMethod) fundSource);

			// Either dialog may be null or hidden; each is checked before use.
			SelectPaymentTypeDialog selectPaymentTypeDialog = CheckoutFlow.getInstance().getSelectPaymentTypeDialog();
			// The card form is only used when the payment type dialog is not showing.
			CreditCardFormView creditCardForm = CheckoutFlow.getInstance().getCreditCardForm();

			// Result codes other than RESULT_OK, RESULT_CANCELED and 2 change nothing.
			switch (responseCode) {
			// After PayPal approval, the method is marked PENDING and the open dialog is closed
			// with result 1. The payment type dialog is preferred over the card form.
			case Activity.RESULT_OK:
				// Marked PENDING before either dialog is closed.
				ppfs.setStatus(FundSourceStatus.PENDING);

				// The payment type dialog is checked first.
				if (selectPaymentTypeDialog != null && selectPaymentTypeDialog.isShowing()) {

					// Its choice list is reset before the dialog closes.
					ListView list = selectPaymentTypeDialog.getTypesList();
					// The list may be null.
					if (list != null) {
						// Clears the previous choice.
						list.clearChoices();
						// Re-enables selection.
						list.setEnabled(true);
					}

					// Closes with result 1.
					selectPaymentTypeDialog.dismissWithResult(1);
				} else {
					// Falls back to the card form.
					if (creditCardForm != null && creditCardForm.isShowing()) {
						// Closes the card form with result 1.
						creditCardForm.dismissWithResult(1);
					}
				}
				// Ends the OK case.
				break;

			// On cancel, the choice list is cleared and re-enabled so the user can pick again, and
			// the payment type dialog restarts its timeout.
			case Activity.RESULT_CANCELED:
				// The method is marked INACTIVE.
				ppfs.setStatus(FundSourceStatus.INACTIVE);

				// The payment type dialog is reset only when showing.
				if (selectPaymentTypeDialog != null && selectPaymentTypeDialog.isShowing()) {
					// Same list reset as the OK case.
					ListView list = selectPaymentTypeDialog.getTypesList();
					// The list may be null.
					if (list != null) {
						// Clears the previous choice.
						list.clearChoices();
						// Re-enables selection.
						list.setEnabled(true);
					}

					// Restarts the dialog's timeout.
					selectPaymentTypeDialog.startTimeout();
				}
				// Ends the canceled case.
				break;

			// PayPal failure result
			case 2:
				// Same status and list reset as a cancel, but the timeout is not restarted and an
				// error is shown instead.
				ppfs.setStatus(FundSourceStatus.INACTIVE);

				// The list is reset only when the dialog is showing.
				if (selectPaymentTypeDialog != null && selectPaymentTypeDialog.isShowing()) {
					// Same list reset as the other cases.
					ListView list = selectPaymentTypeDialog.getTypesList();
					// The list may be null.
					if (list != null) {
						// Clears the previous choice.
						list.clearChoices();
						// Re-enables selection.
						list.setEnabled(true);
					}
				}

				// Reads the error text from the returned data.
				String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				// The error goes through CheckoutFlow, not this class's showError, so no canceled
				// result is set here.
				CheckoutFlow.getInstance().showError("PayPal: " + errorMessage);
				// Ends the failure case.
				break;
			}

		}
	}

	/**
	 * On screens 3 and 4, when user details are remembered, a pattern is
	 * mandatory and no PIN is set: sends a remember-user request with a false
	 * flag and finishes the Checkout if its dialog is showing. On screen 14,
	 * starts a payment task for the Dwolla checkout.
	 */
	@Override
	protected void onPause() {

		// The screen numbers come from CheckoutFlow's current screen.
		int currentFlowScreen = CheckoutFlow.getInstance().getCurrentScreen();
		// All four conditions must hold: screen 3 or 4, REMEMBER_USER_DETAILS true,
		// MANDATORY_PATTERN true and IS_PIN_SET false.
		if (((currentFlowScreen == 4) || (currentFlowScreen == 3))
				&& (CheckoutSession.getInstance().getBoolean("REMEMBER_USER_DETAILS"))
				&& (CheckoutSession.getInstance().getBoolean("MANDATORY_PATTERN"))
				&& !(CheckoutSession.getInstance().getBoolean("IS_PIN_SET"))) {
			// A PaymentException from the request is swallowed, so the checkout is not finished in
			// that case and onPause still completes.
			try {
				// Send request (force with false flag)
				new RememberUserRequest(this, false).sendRequest();

				// The checkout is finished only if the thank-you page or pattern dialog is
				// showing.
				ThankYouPage thankYouPage = CheckoutFlow.getInstance().getThankYouPage();
				// Either dialog may be null.
				PatternDialog patternDialog = CheckoutFlow.getInstance().getPatternDialog();
				// Either dialog showing is enough.
				if (((thankYouPage != null) && (thankYouPage.isShowing())) || ((patternDialog != null) && (patternDialog.isShowing()))) {
					// Finishes the checkout through CheckoutFlow.
					CheckoutFlow.getInstance().finishCheckout();
				}
			} catch (PaymentException e) {
				// ignored
			}
		} else if (currentFlowScreen == 14) {
			// The checkout view may be null, in which case nothing is sent.
			if (CheckoutFlow.getInstance().getDwollaCheckoutView() != null) {
				// Reads the checkout id from the view.
				String cardId = CheckoutFlow.getInstance().getDwollaCheckoutView().getCheckoutId();
				// Starts a payment task for that checkout id.
				new PaymentTask(this, cardId, CheckoutFlow.getInstance().getDwollaCheckoutView()).execute();
			}
		}
		// Called last on every path, after any request above has been sent.
		super.onPause();
	}

	/**
	 * Only delegates to the superclass; the receiver is removed in finish.
	 */
	@Override
	protected void onDestroy() {
		// Nothing else is released here.
		super.onDestroy();
	}

	/**
	 * Removes the receiver before finishing.
	 */
	@Override
	public void finish() {

		// Guarded because onCreate can return before registerReceiver runs.
		try {
			// Throws IllegalArgumentException for a receiver that was never registered.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e1) {
			// receiver was not registered
		}

		// Finishing goes ahead whether or not unregistering succeeded.
		super.finish();
	}
	
	/**
	 * Keeps IS_PORTRAIT and IS_REVERSE_LANDSCAPE in step with rotations and rebuilds the current
	 * screen.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Called first, as the platform requires.
		super.onConfigurationChanged(newConfig);
		// During a server call or with forced portrait, nothing is updated or rebuilt, so
		// IS_PORTRAIT keeps its old value.
		if (CheckoutSession.getInstance().getBoolean("IS_SERVER_CALL")
				|| CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT")) {
			// Returns without updating any flag.
			return;
		}

		// isPortrait is the value stored before this change
		Boolean isPortrait = CheckoutSession.getInstance().getBoolean("IS_PORTRAIT");
		// The rotation is read from the default display.
		Display display = getWindowManager().getDefaultDisplay();

		// The new rotation after the change.
		int rotation = display.getRotation();

		// Each change is taken as a switch between portrait and landscape. Example: portrait
		// before and ROTATION_270 now sets IS_REVERSE_LANDSCAPE true and IS_PORTRAIT false;
		// landscape before, not reversed, and ROTATION_180 now sets it true.
		if (isPortrait) {
			// Coming from portrait, only ROTATION_270 counts as reverse landscape.
			switch (rotation) {
			// These three rotations are treated as normal landscape.
			case Surface.ROTATION_0:
			// Treated as normal landscape.
			case Surface.ROTATION_90:
			// Treated as normal landscape.
			case Surface.ROTATION_180:
				// Normal landscape.
				CheckoutSession.getInstance().put("IS_REVERSE_LANDSCAPE", false);
				// Ends this case.
				break;
			// The one reverse case from portrait.
			case Surface.ROTATION_270:
				// Reverse landscape.
				CheckoutSession.getInstance().put("IS_REVERSE_LANDSCAPE", true);
				// Ends this case.
				break;
			// Other values are logged and leave the flag unchanged.
			default:
				// Logs an unknown rotation.
				Log.e(TAG, "Unknown screen orientation. Defaulting to portrait");
			}
		} else { // landscape
			// Coming from landscape, the meaning of the new rotation depends on whether the old
			// landscape was reversed.
			if (CheckoutSession.getInstance().getBoolean("IS_REVERSE_LANDSCAPE")) {
				// From reverse landscape, only ROTATION_0 keeps the flag true.
				switch (rotation) {
				// Keeps the reverse flag.
				case Surface.ROTATION_0:
					// Still reversed.
					CheckoutSession.getInstance().put("IS_REVERSE_LANDSCAPE", true);
					// Ends this case.
					break;
				// These three rotations clear the reverse flag.
				case Surface.ROTATION_90:
				// Clears the reverse flag.
				case Surface.ROTATION_180:
				// Clears the reverse flag.
				case Surface.ROTATION_270:
					// No longer reversed.
					CheckoutSession.getInstance().put("IS_REVERSE_LANDSCAPE", false);
					// Ends this case.
					break;
				// Other values are logged and leave the flag unchanged.
				default:
					// Logs an unknown rotation.
					Log.e(TAG, "Unknown screen orientation. Defaulting to landscape");
				}
			} else {
				// From normal landscape, only ROTATION_180 sets the reverse flag.
				switch (rotation) {
				// These three rotations keep the flag false.
				case Surface.ROTATION_0:
				// Keeps the flag false.
				case Surface.ROTATION_90:
				// Keeps the flag false.
				case Surface.ROTATION_270:
					// Not reversed.
					CheckoutSession.getInstance().put("IS_REVERSE_LANDSCAPE", false);
					// Ends this case.
					break;
				// The one reverse case from normal landscape.
				case Surface.ROTATION_180:
					// Reversed.
					CheckoutSession.getInstance().put("IS_REVERSE_LANDSCAPE", true);
					// Ends this case.
					break;
				// Other values are logged and leave the flag unchanged.
				default:
					// Logs an unknown rotation.
					Log.e(TAG, "Unknown screen orientation. Defaulting to landscape");
				}
			}
		}

		// Flipped instead of read from newConfig, so it stays correct only if every handled change
		// is a portrait to landscape toggle.
		CheckoutSession.getInstance().put("IS_PORTRAIT", !isPortrait);

		// Rebuilt after both flags are updated, so the new screen reads the new orientation.
		CheckoutFlow.getInstance().rebuildScreen();
	}
}
