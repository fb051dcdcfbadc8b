package com.ixrerex.netswipe.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.LockMode;
import com.ixrerex.netswipe.sdk.ocr.LibLoader;
import com.ixrerex.netswipe.sdk.ui.DrawableResources;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;
import com.ixrerex.netswipe.sdk.util.OrientationManager;
import com.ixrerex.netswipe.sdk.log.Logger;

import java.util.ArrayList;

/**
 * Base activity for all views
 */
public abstract class BaseActivity extends Activity {
	
	/**
	 * input extra for custom text color on action bar 
	 */
	public static final String EXTRA_CUSTOM_TEXT_COLOR = "com.ixrerex.sdk.EXTRA_CUSTOM_TEXT_COLOR";
	
	/**
	 * input extra for custom gradient colors on action bar 
	 */
	public static final String EXTRA_CUSTOM_GRADIENT_COLORS = "com.ixrerex.sdk.EXTRA_CUSTOM_GRADIENT_COLORS";
	
	/**
	 * input extra for custom border color on action bar
	 */
	public static final String EXTRA_CUSTOM_BORDER_COLOR = "com.ixrerex.sdk.EXTRA_CUSTOM_BORDER_COLOR";
	
	/**
	 * input extra for custom overflow color on action bar
	 */
	public static final String EXTRA_CUSTOM_OVERFLOW_COLOR = "com.ixrerex.sdk.EXTRA_CUSTOM_OVERFLOW_COLOR";
	
	/**
	 * input extra for custom action bar icon
	 */
	public static final String EXTRA_CUSTOM_ICON = "com.ixrerex.sdk.EXTRA_CUSTOM_ICON";
	
	/**
	 * input extra for enabling/disabling key-in
	 */
	public static final String EXTRA_KEY_IN_ENABLED = "com.ixrerex.sdk.EXTRA_KEY_IN_ENABLED";
	
	/**
	 * input extra for supported credit card types
	 */
	public static final String EXTRA_SUPPORTED_CREDIT_CARD_TYPES = "com.ixrerex.sdk.EXTRA_SUPPORTED_CREDIT_CARD_TYPES";

	/**
	 * The list of supported credit card types
	 */
	protected ArrayList<CreditCardType> supportedCreditCardTypes;
	
	/**
	 * The receiver for broadcast intents
	 */
	private BroadcastReceiver receiver = new BaseActivityReceiver(this);
	
	/**
	 * Helper class to manage orientation mode of the activity. 
	 */
	protected OrientationManager orientationManager;
	
	/**
	 * gradient colors
	 */
	protected int[] customActionBarGradientColors;
	
	/**
	 * border color 
	 */
	protected int customActionBarBorderColor;
	
	/**
	 * text color
	 */
	protected int customActionBarTextColor;
	
	/**
	 * overflow color
	 */
	protected int customActionBarOverflowColor;
	
	/**
	 * action bar icon
	 */
	protected Bitmap customActionBarIcon;
	
	/**
	 * the pending error text
	 */
	protected String pendingErrorText = "";
	
	/**
	 * the pending error allow retry indicator
	 */
	protected boolean pendingErrorAllowRetry = false; 
	
	/**
	 * indicator for intended pause
	 */
	protected boolean activityStopIntended = false;
	
	/**
	 * indicator for clean up of resources
	 */
	protected boolean cleanImages = false;
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before any content view is set, so subclasses call setContentView only after
		// this method returns.
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// prevent the screen from going to sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// prevent screenshots of the window content
		if (Build.VERSION.SDK_INT >= 11) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		// hideActionBar uses getActionBar, which exists only from API 11, so older devices skip
		// it.
		if (LibLoader.requiredAPI(11)) {
			hideActionBar();
		}
		
		// get inputs
		Intent callerIntent = getIntent();
		// Missing extras leave the card types and gradient colors null and the other colors 0.
		supportedCreditCardTypes = (ArrayList)callerIntent.getSerializableExtra(EXTRA_SUPPORTED_CREDIT_CARD_TYPES);
		customActionBarTextColor = callerIntent.getIntExtra(EXTRA_CUSTOM_TEXT_COLOR,0);
		customActionBarGradientColors = callerIntent.getIntArrayExtra(BaseActivity.EXTRA_CUSTOM_GRADIENT_COLORS);
		customActionBarBorderColor = callerIntent.getIntExtra(BaseActivity.EXTRA_CUSTOM_BORDER_COLOR,0);
		customActionBarOverflowColor = callerIntent.getIntExtra(BaseActivity.EXTRA_CUSTOM_OVERFLOW_COLOR,0);
		customActionBarIcon = callerIntent.getParcelableExtra(BaseActivity.EXTRA_CUSTOM_ICON);
		// With no icon supplied by the caller, the bundled default icon is used.
		if(customActionBarIcon == null){
			customActionBarIcon = DrawableResources.getBitmap(DrawableResources.DEFAULT_ICON);
		}
		
		// register for global messages
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixrerex.sdk.ACTION_FINISH_ALL_ACTIVITIES");
		filter.addAction("com.ixrerex.sdk.ACTION_SHOW_ERROR_VIEW");
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		LocalBroadcastHelper.getInstance(this).registerReceiver(receiver, filter);
		
		// manage the screen orientation
		orientationManager = new OrientationManager(this, LockMode.NATIVE);
		
	}
	
	/**
	 * Hide the action bar
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	private void hideActionBar(){
		// getActionBar returns null when the window has no action bar.
		if (getActionBar() != null){
			getActionBar().hide();
		}
	}
	
	/**
	 * Called when a broadcast with an error message is received.
	 * @param errorMessage the error message string
	 * @param allowRetry whether retry should be allowed
	 */
	protected abstract void handleError(String errorMessage, boolean allowRetry);
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Only a stop flagged as intended is excused, and the flag is reset so the next stop is
		// not. Any other stop cancels the SDK, marks images for recycling and finishes.
		if (activityStopIntended) {
			Logger.debug("BaseActivity", "SDK PAUSE INTENDED");
			activityStopIntended = false;
		} else {
			// broadcast that the SDK was canceled
			Intent cancelIntent = new Intent("com.ixrerex.sdk.ACTION_SDK_CANCELED");
			// Sent with the user-cancel extra set to false.
			cancelIntent.putExtra("com.ixrerex.sdk.DATA_CANCEL_TYPE_USER", false);
			LocalBroadcastHelper.getInstance(this).sendBroadcast(cancelIntent);
			// Makes onDestroy recycle all drawable resources.
			cleanImages = true;
			finish();
			Logger.error("BaseActivity", "SDK PAUSE");
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration in onCreate.
		LocalBroadcastHelper.getInstance(this).unregisterReceiver(receiver);
		if (cleanImages) {
			// Runs only after a cancel or a finish-all broadcast. Other destroys leave the
			// drawables in place.
			DrawableResources.recycleAll();
		}
	}
}
