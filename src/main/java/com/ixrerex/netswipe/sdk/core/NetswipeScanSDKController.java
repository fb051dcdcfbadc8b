package com.ixrerex.netswipe.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.content.BroadcastReceiver;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.ixrerex.netswipe.sdk.EnterCardDetailsActivity;
import com.ixrerex.netswipe.sdk.ScanCardActivity;
import com.ixrerex.netswipe.sdk.enums.BackofficeResult;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.EntryMode;
import com.ixrerex.netswipe.sdk.remote.OcrResultListener;
import com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder;
import com.ixrerex.netswipe.sdk.ui.NetswipeStrings;
import com.ixrerex.netswipe.sdk.util.CustomField;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;
import com.ixrerex.netswipe.sdk.remote.RemoteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * NetswipeScanSDK Entry & Exit point. Create an instance of NetswipeScanSDKController and call startScanning to
 * start the library. Library Callbacks are handled through local broadcasts with different actions
 */
public class NetswipeScanSDKController implements OcrResultListener {

	private Context context;

	boolean expiryInputEnabled = true;

	private boolean keyInEnabled = true;

	boolean cvcInputEnabled = true;

	private boolean vibrate = false;

	private int playSound = -1;

	/**
	 * Counts attempts starting at 1. Every retry rule compares it with maxRetries.
	 */
	int retryCount = 1;

	/**
	 * -1 means unlimited retries. setMaxRetries accepts only positive values, so once a limit is
	 * set, -1 cannot come back.
	 */
	private int maxRetries = -1;

	/**
	 * Raw image of the detected card. It is zero-filled before being dropped or replaced.
	 */
	byte[] cardImageData = null;

	private int[] gradientColors = new int[] {0xffdedede, 0xffdedede};

	private int textColor = Color.BLACK;

	private int borderColor = 0xff707070;

	private int overflowColor = 0xffdedede;

	private int glowingFlashColor = 0xffFFFFFF;

	private Bitmap customIcon = null;

	private Bitmap keyInIcon = null;

	private Bitmap flashOnIcon = null;

	private Bitmap flashOffIcon = null;

	private Bitmap cameraChooserIcon = null;

	private Bitmap overflowIcon = null;

	ArrayList<CustomField> customFields = new ArrayList<CustomField>();

	ArrayList<CreditCardType> supportedCardTypes = new ArrayList<CreditCardType>();

	NetswipeCardInformation cardInformation;
	String scanReference;
	boolean expiryDateProvided;

	String merchantReportingCriteria = "";

	private boolean locationPermissionDenied = false;

	EntryMode scanState;

	RemoteManager remoteManager;

	LocationManager locationManager;
	Location lastLocation;
	String scanSessionId = "";

	/**
	 * An error raised before the scan screen started. It is handed to the next launchScanScreen
	 * exactly once.
	 */
	private Intent pendingErrorIntent;

	private BroadcastReceiver scanBroadcastReceiver = new ScanEventReceiver(this);

	/**
	 * Constructor to create a new controller to start the ScanCardActivity
	 *
	 * @param context The caller's context
	 * @param netswipeAPIToken  The API token
	 * @param netswipeAPISecret The API secret
	 */
	public NetswipeScanSDKController(Context context, String netswipeAPIToken, String netswipeAPISecret) {
		// Keeps the caller's context; every broadcast and activity launch below goes through it.
		this.context = context;
		this.scanState = EntryMode.NOT_STARTED;
        // Login starts as soon as the controller exists. A later ACTION_SCANNING_STARTED only
        // repeats it when the state is no longer NOT_STARTED.
        remoteManager = new RemoteManager(context, netswipeAPIToken, netswipeAPISecret, this);
        remoteManager.startLoginTask();

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Registers for the scanning events and starts the location updates
	 */
	public void startScanning() {
		IntentFilter scanIntentFilter = new IntentFilter();
		scanIntentFilter.addAction("com.ixrerex.sdk.ACTION_SCANNING_STARTED");
		scanIntentFilter.addAction("com.ixrerex.sdk.ACTION_SCANNING_CARD_DETECTED");
		scanIntentFilter.addAction("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_FINISHED");
		scanIntentFilter.addAction("com.ixrerex.sdk.ACTION_ENTER_CARD_RESCAN");
		scanIntentFilter.addAction("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED");
		scanIntentFilter.addAction("com.ixrerex.sdk.ACTION_ERROR_VIEW_DONE");
		scanIntentFilter.addAction("com.ixrerex.sdk.ACTION_INCREASE_RETRY_COUNT");

		// Each scan run starts with a fresh retry count and a new session id, which is sent with
		// every OCR request.
		this.retryCount = 1;
		this.scanSessionId = UUID.randomUUID().toString();

		LocalBroadcastHelper.getInstance(context).registerReceiver(scanBroadcastReceiver, scanIntentFilter);

		// After one SecurityException, later runs skip location entirely.
		if (locationManager != null && !locationPermissionDenied) {
			try {
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					// The network fix is only a fallback and does not replace a location already
					// held.
					if (lastLocation == null) {
						lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					// Zero interval and distance ask for every update. The listener removes itself
					// once a fix is within 50 m.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
				}
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// When GPS is enabled, its last known fix, if it has one, replaces the network
					// one, even if a location was already held.
					Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (gpsLocation != null) {
						lastLocation = gpsLocation;
					}
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
				}
			}
			catch (SecurityException e) {
				locationPermissionDenied = true;
			}
		}
	}

	/**
	 * Clears all listeners and any unused resources from the controller
	 */
	public void stopScanning() {
		// Unregisters first so no scan event reaches a controller that is being torn down.
		LocalBroadcastHelper.getInstance(context).unregisterReceiver(scanBroadcastReceiver);
		if (cardImageData != null) {
			// The card bytes are overwritten before the reference is dropped, so the image does
			// not linger in the array.
			Arrays.fill(cardImageData, (byte) 0);
		}
		cardImageData = null;
		if (cardInformation != null) {
			cardInformation.clear();
		}
		cardInformation = null;
		// Stops the remote work and location updates last. They may still be running from the
		// scan.
		remoteManager.stop();
		stopLocationUpdates();
		// The kept backoffice update belongs to this scan: a later session must not receive it.
		LocalBroadcastHelper.getInstance(context).removeStickyBroadcast(new Intent("com.ixrerex.sdk.ACTION_BACKOFFICE_UPDATE"));
	}

	final void stopLocationUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Launches the scan screen
	 */
	public void launchScanScreen() {
		Intent i = new Intent(context, ScanCardActivity.class);

		// Attaches the error only once, then clears it, so a rescan does not show it again.
		if (pendingErrorIntent != null) {
			i.putExtra("com.ixrerex.sdk.DATA_PRE_VIEW_ERROR_INTENT", pendingErrorIntent);
			pendingErrorIntent = null;
		}

		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_TEXT_COLOR", textColor);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GRADIENT_COLORS", gradientColors);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GLOWING_FLASH_COLOR", glowingFlashColor);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_BORDER_COLOR", borderColor);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_OVERFLOW_COLOR", overflowColor);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_ICON", customIcon);
		i.putExtra("com.ixrerex.sdk.EXTRA_SUPPORTED_CREDIT_CARD_TYPES", supportedCardTypes);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_KEY_IN_ICON", keyInIcon);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_FLASH_ON_ICON", flashOnIcon);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_FLASH_OFF_ICON", flashOffIcon);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_CAMERA_CHOOSER_ICON", cameraChooserIcon);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_OVERFLOW_ICON", overflowIcon);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_VIBRATE", vibrate);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_PLAY_SOUND", playSound);
		i.putExtra("com.ixrerex.sdk.EXTRA_KEY_IN_ENABLED", keyInEnabled);

		context.startActivity(i);
	}

	/**
	 * Opens the card details screen with the current remote state and scan step. It then tells the
	 * scan screen to close itself.
	 */
	final void launchEnterCardDetails(NetswipeCardInformation cardInformation, String scanReference, boolean expiryDateProvided) {
		Intent i = new Intent(context, EnterCardDetailsActivity.class);
		i.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", cardInformation);
		i.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE", scanReference);
		i.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_EXPIRY_DATE_PROVIDED", expiryDateProvided);
		i.putExtra("com.ixrerex.sdk.DATA_REMOTE_STATE", remoteManager.getCurrentState());
		i.putExtra("com.ixrerex.sdk.DATA_SCAN_STEP", scanState);

		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_FIELDS", customFields);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_TEXT_COLOR", textColor);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GRADIENT_COLORS", gradientColors);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_BORDER_COLOR", borderColor);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_OVERFLOW_COLOR", overflowColor);
		i.putExtra("com.ixrerex.sdk.EXTRA_CUSTOM_ICON", customIcon);
		i.putExtra("com.ixrerex.sdk.EXTRA_KEY_IN_ENABLED", this.keyInEnabled);
		i.putExtra("com.ixrerex.sdk.EXTRA_EXPIRY_INPUT_ENABLED", this.expiryInputEnabled);
		i.putExtra("com.ixrerex.sdk.EXTRA_CVC_INPUT_ENABLED", this.cvcInputEnabled);
		i.putExtra("com.ixrerex.sdk.EXTRA_SUPPORTED_CREDIT_CARD_TYPES", supportedCardTypes);
		// Same retry rule as the error handlers. With maxRetries 3, retry is offered while
		// retryCount is 1 or 2.
		i.putExtra("com.ixrerex.sdk.EXTRA_RETRY_POSSIBLE", (this.retryCount < this.maxRetries || this.maxRetries == -1));
		context.startActivity(i);

		// Sent after startActivity so the details screen is already requested when the scan screen
		// closes.
		LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_FINISH_ACTIVITY"));
	}

	/**
	 * Delivers the result without the details screen. cleanImages asks the scan screen to discard
	 * its images as it closes.
	 */
	void broadcastEnterCardDetailsFinished(NetswipeCardInformation cardInformation, String scanReference) {
		Intent intent = new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
		intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", cardInformation);
		intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE", scanReference);
		LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);

		Intent intentFinishScanUI = new Intent("com.ixrerex.sdk.ACTION_SCANNING_FINISH_ACTIVITY");
		intentFinishScanUI.putExtra("cleanImages", true);
		LocalBroadcastHelper.getInstance(context).sendBroadcast(intentFinishScanUI);
	}

	private void handleCardInformation(NetswipeCardInformation cardInformation, String scanReference, boolean expiryDateProvided) {
		// Stored so that ACTION_SCANNING_SHOW_SUCCESS_FINISHED can use it later.
		this.cardInformation = cardInformation;
		this.scanReference = scanReference;
		this.expiryDateProvided = expiryDateProvided;

		// An unsupported card type ends with an error that offers no retry.
		if (this.cardInformation.isCardTypeUnsupported()) {
			showErrorView(NetswipeStrings.getString(context, "error_message_card_unsupported"), false);
		}
		else {
			final Intent intent = new Intent("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_START");
			// The success animation receives the card type by enum name.
			intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_TYPE", this.cardInformation.getCardType().name());
			LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);

		}
	}

	/**
	 * Always broadcasts the error. If scanning has not started, the intent is also kept for
	 * launchScanScreen.
	 */
	private void showErrorView(String message, boolean retryAllowed) {
		Intent intent = new Intent("com.ixrerex.sdk.ACTION_SHOW_ERROR_VIEW");
		intent.putExtra("com.ixrerex.sdk.DATA_ERROR_MESSAGE", message);
		intent.putExtra("com.ixrerex.sdk.DATA_ERROR_RETRY_ALLOWED", retryAllowed);

		// kept so that the scan screen can show the error once it is launched
		if (scanState == EntryMode.NOT_STARTED) {
			pendingErrorIntent = intent;
		}

		LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
	}

	public void addCustomField(String key, String label, String type, int maxLength, String regex) {
		// A null or blank regex means the field has no pattern. Any other value is compiled here
		// and throws on invalid syntax.
		if(regex == null || regex.trim().equals("")) {
			customFields.add(new CustomField(key, label, type, maxLength, null));
		}
		else {
			customFields.add(new CustomField(key, label, type, maxLength, Pattern.compile(regex)));
		}

	}

	public void clearCustomFields() {
		customFields.clear();
	}

	public void setMerchantReportingCriteria(String merchantReportingCriteria) {
		this.merchantReportingCriteria = merchantReportingCriteria;
	}

	/**
	 * Sets the gradient colors for the frame around the card
	 *
	 * @param colors  A list of colors used in the gradient
	 */
	public void setGradientColors(int[] colors) {
		// Copies the array so later changes by the caller do not affect the colors. A null
		// argument throws.
		this.gradientColors = new int[colors.length];
		System.arraycopy(colors, 0, this.gradientColors, 0, colors.length);
	}

	/**
	 * Sets the color of the glowing flash
	 *
	 * @param color  A color used in the glowing flash animation
	 */
	public void setGlowingFlashColor(int color) {
		this.glowingFlashColor = color;
	}

	/**
	 * Sets the color used for the frame around the card and some icons
	 *
	 * @param color  Any color
	 */
	public void setBorderColor(int color) {
		this.borderColor = color;
	}

	/**
	 * Sets the color used for texts
	 *
	 * @param color  Any color
	 */
	public void setTextColor(int color) {
		this.textColor = color;
	}

	/**
	 * Sets the color used behind the overflow icons
	 *
	 * @param color  Any color
	 */
	public void setOverflowColor(int color) {
		this.overflowColor = color;
	}

	/**
	 * Sets the credit card types supported in the UI. Clears the list if set to null
	 *
	 * @param cardTypes  A list of card types
	 */
	public void setSupportedCardTypes(ArrayList cardTypes) {
		if (cardTypes == null) {
			supportedCardTypes.clear();
		}
		else {
			// Keeps the caller's list itself, not a copy, so later changes to that list show up
			// here.
			supportedCardTypes = cardTypes;
		}
	}

	/**
	 * Sets a custom icon in the scan UI.
	 *
	 * @param icon  The icon to be used
	 */
	public void setCustomIcon(Bitmap icon) {
		this.customIcon = icon;
	}

	/**
	 * Sets a custom icon for the key in button of the scanning UI.
	 *
	 *@param icon  The icon to be used for the key in button
	 */
	public void setKeyInIcon(Bitmap icon) {
		this.keyInIcon = icon;
	}

	/**
	 * Sets a custom icon for turning on the flashlight in the scanning UI.
	 *
	 *@param icon  The icon to be used for the flashlight button
	 */
	public void setFlashOnIcon(Bitmap icon) {
		this.flashOnIcon = icon;
	}

	/**
	 * Sets a custom icon for turning off the flashlight in the scanning UI.
	 *
	 *@param icon  The icon to be used for the flashlight button
	 */
	public void setFlashOffIcon(Bitmap icon) {
		this.flashOffIcon = icon;
	}

	/**
	 * Sets a custom icon for choosing a camera in the scanning UI.
	 *
	 *@param icon  The icon to be used for the camera chooser
	 */
	public void setCameraChooserIcon(Bitmap icon) {
		this.cameraChooserIcon = icon;
	}

	/**
	 * Sets a custom icon for opening the overflow dialog in the scanning UI.
	 *
	 * @param icon  The icon to be used for the overflow dialog
	 */
	public void setOverflowIcon(Bitmap icon) {
		this.overflowIcon = icon;
	}

	/**
	 * Activates vibration in the scanning UI
	 *
	 * @param vibrate  True to activate vibration, false to disable vibration
	 */
	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	/**
	 * Sets the sound played in the scanning UI
	 *
	 * @param playSound  A raw resource id to play
	 */
	public void setPlaySound(int playSound) {
		this.playSound = playSound;
	}

	/**
	 * Changes the typeface in the scan UI
	 * @param typeface  A Typeface object to be drawn on controls
	 */
	public static void setTypeface(Typeface typeface) {
		// Static, so the typeface applies to every controller.
		CardLayoutBuilder.setTypeface(typeface);
	}

	/**
	 * Activates the possibility for manual entry of credit card information
	 *
	 * @param keyInEnabled  True to enable manual entry, false to disable
	 */
	public void setKeyInEnabled(boolean keyInEnabled) {
		this.keyInEnabled = keyInEnabled;
	}

	/**
	 * Show expiry fields inside EnterCardDetailsActivity
	 *
	 * @param expiryInputEnabled  True if expiry fields should appear in EnterCardDetailsActivity
	 */
	public void setExpiryInputEnabled(boolean expiryInputEnabled) {
		this.expiryInputEnabled = expiryInputEnabled;
	}

	/**
	 * Show card validation code field inside EnterCardDetailsActivity
	 * @param cvcInputEnabled True if CVC field should appear in EnterCardDetailsActivity
	 */
	public void setCvcInputEnabled(boolean cvcInputEnabled) {
		this.cvcInputEnabled = cvcInputEnabled;
	}

	public void setMaxRetries(int maxRetries) {
		// Zero and negative values are ignored and the previous limit stays.
		if (maxRetries > 0) {
			this.maxRetries = maxRetries;
		}
	}

	@Override
	public void onRequestReference(String newReference) {
		Intent intent = new Intent("com.ixrerex.sdk.ACTION_NEW_SCAN_REFERENCE_RECEIVED");
		intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE", newReference);
		LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onNoOcrResult() {
		boolean retryPossible = (this.retryCount < this.maxRetries || this.maxRetries == -1);
		String errorMessage = NetswipeStrings.getString(context, retryPossible ? "error_message_retry" : "error_message_done");
		showErrorView(errorMessage, retryPossible);
	}

	@Override
	public void onOcrSuccess(NetswipeCardInformation cardInformation, String reference, boolean expiryDateProvided) {
		handleCardInformation(cardInformation, reference, expiryDateProvided);
	}

	@Override
	public void onOcrProgress(int progressCount, BackofficeResult resultCode, NetswipeCardInformation cardInformation, String scanReference, boolean expiryDateProvided) {
		// During scanning, the first progress report is handled as the result and moves the state
		// on. Later reports go out as backoffice updates.
		if (scanState == EntryMode.SCANNING) {
			this.scanState = EntryMode.ENTER_CARD_DETAILS_SCANNED;
			handleCardInformation(cardInformation, scanReference, expiryDateProvided);
		}
		else {
			// Once the backoffice confirms an unsupported card, an error without retry replaces
			// the update.
			if (resultCode == BackofficeResult.OK && cardInformation != null && cardInformation.isCardTypeUnsupported()) {
				showErrorView(NetswipeStrings.getString(context, "error_message_card_unsupported"), false);
			}
			else {
				Intent intent = new Intent("com.ixrerex.sdk.ACTION_BACKOFFICE_UPDATE");
				intent.putExtra("com.ixrerex.sdk.DATA_BACKOFFICE_PROGRESS_COUNT", progressCount);
				intent.putExtra("com.ixrerex.sdk.DATA_BACKOFFICE_STATE", resultCode);
				intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", cardInformation);
				intent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE", scanReference);
				LocalBroadcastHelper.getInstance(context).sendBroadcastSticky(intent, true);
			}
		}
	}

	@Override
	public void onBadCredentials() {
		// Bad credentials never offer a retry.
		String errorMessage = NetswipeStrings.getString(context, "error_message_authentication");
		showErrorView(errorMessage, false);
	}

	@Override
	public void onNetworkError() {
		boolean retryPossible = (this.retryCount < this.maxRetries || this.maxRetries == -1);
		String errorMessage = NetswipeStrings.getString(context, retryPossible ? "error_message_offline" : "error_message_done");
		showErrorView(errorMessage, retryPossible);
	}

	@Override
	public void onConnectionError() {
		boolean retryPossible = (this.retryCount < this.maxRetries || this.maxRetries == -1);
		String errorMessage = NetswipeStrings.getString(context, retryPossible ? "error_message_connect" : "error_message_done");
		showErrorView(errorMessage, retryPossible);
	}

	@Override
	public void onTimeoutError() {
		boolean retryPossible = (this.retryCount < this.maxRetries || this.maxRetries == -1);
		String errorMessage = NetswipeStrings.getString(context, retryPossible ? "error_message_timeout" : "error_message_done");
		showErrorView(errorMessage, retryPossible);
	}

	@Override
	public void onUnknownError() {
		boolean retryPossible = (this.retryCount < this.maxRetries || this.maxRetries == -1);
		String errorMessage = NetswipeStrings.getString(context, retryPossible ? "error_message_unknown" : "error_message_done");
		showErrorView(errorMessage, retryPossible);
	}

	/**
	 * Field initializers run before the constructor body, even though this one is declared last,
	 * so the listener exists before startScanning.
	 */
	LocationListener locationListener = new LocationUpdateListener(this);
}
