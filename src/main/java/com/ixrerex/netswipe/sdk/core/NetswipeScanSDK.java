package com.ixrerex.netswipe.sdk.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.ixrerex.netswipe.sdk.ocr.LibLoader;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;
import com.ixrerex.netswipe.sdk.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Entry point of the card scanning SDK, results are reported through INetswipeScannerCallback
 */
public class NetswipeScanSDK {
	
	private static final String TAG = "NetswipeScanSDK";
	private static final String VERSION_NO = "1.7.0";
	private static final String LIB_VERSION = "1.11.0";
	
    
    NetswipeScanSDKController scanController;
    Activity rootActivity;
    private static NetswipeScanSDK instance;
    
    /**
     * One receiver per instance. It reads callback, rootActivity and scanController from this
     * object, so later setter calls affect later broadcasts.
     */
    BroadcastReceiver resultReceiver = new ScanResultReceiver(this);
    INetswipeScannerCallback callback;
    
    /**
     * Only reached through createNetswipeScanner, which keeps a single static instance.
     */
    private NetswipeScanSDK(Activity activity, String apiToken, String apiSecret,
    		INetswipeScannerCallback callback, ArrayList supportedCardTypes) {
		this.callback = callback;
		rootActivity = activity;
    	scanController = new NetswipeScanSDKController(activity, apiToken, apiSecret);
    	scanController.setSupportedCardTypes(supportedCardTypes);
	}
    
    /**
     * returns the single SDK instance, creating it on the first call;
     * later calls update activity, callback and supported card types of the existing instance
     * @param rootActivity rootActivity
     * @param callback callback
     * @return sdk instance, null if the platform is not supported
     */
    public static NetswipeScanSDK createNetswipeScanner(Activity rootActivity, String apiToken, String apiSecret,
    		INetswipeScannerCallback callback, ArrayList supportedCardTypes) {
    	// The platform check runs only while no instance exists. When it fails, instance stays
    	// null, platformNotSupported fires and null is returned, so the next call checks again.
    	if (instance == null) {
    		Logger.log(TAG, "SDK Build Version: " + VERSION_NO + ", OCR Build Version: " + LIB_VERSION, true);
    		if (LibLoader.isSupportedPlatform(rootActivity)) {
    			instance = new NetswipeScanSDK(rootActivity, apiToken, apiSecret, callback, supportedCardTypes);
    		} else {
    			callback.platformNotSupported();
    		}
    	} else {
    		// apiToken and apiSecret are ignored here and are used only when the instance
    		// is first built. The array goes to setSupportedCardTypes, then clearCustomFields
    		// runs, so fields from addCustomField must be added again after this call.
    		instance.setRootActivity(rootActivity);
    		instance.setCallback(callback);
    		instance.setSupportedCardTypes(supportedCardTypes);
    		instance.clearCustomFields();
    	}
    	return instance;
	}
    
    
    /**
     * add custom field
     * @param id field id
     * @param title heading of field
     * @param type field type
     * @param maxLength -1 if not set
     * @param regex null to omit
     */
    public void addCustomField(String id, String title, String type, int maxLength, String regex) {
    	scanController.addCustomField(id, title, type, maxLength, regex);
    }
    
     /**
     * {@code regex} omitted, see {@link #addCustomField(String, String, String, int, String)}
     */
    public void addCustomField(String id, String title, String type, int maxLength) {
        addCustomField(id, title, type, maxLength, null);
    }
    
    /**
     * {@code maxLength, regex} omitted, see {@link #addCustomField(String, String, String, int, String)}
     */
    public void addCustomField(String id, String title, String type) {
    	// -1 means no maximum length.
    	addCustomField(id, title, type, -1, null);
    }
    
    /**
     * removes all custom fields
     */
    public void clearCustomFields() {
    	scanController.clearCustomFields();
    }
	
    /**
     * @param key null is treated as empty
     */
    public void setMerchantReportingCriteria(String key) {
    	if (key == null) key = "";
    	scanController.setMerchantReportingCriteria(key);
    }
    
    
    /**
     * Change colors of the gradient background of the action bar
     */
    public void setActionBarGradientColors(int[] gradientColors) {
    	scanController.setGradientColors(gradientColors);
    }
    
    /**
     * Change color of the glowing flash in the action bar
     */
    public void setActionBarGlowingFlashColor(int glowingFlashColor) {
    	scanController.setGlowingFlashColor(glowingFlashColor);
    }
    
    /**
     * Change border color of the action bar
     */
    public void setActionBarBorderColor(int alphaBorderColor) {
    	scanController.setBorderColor(alphaBorderColor);
    }
    
    /**
     * Change color of text in the action bar
     */
    public void setActionBarTextColor(int textColor) {
    	scanController.setTextColor(textColor);
    }
    
    /**
     * Change overflow color of the action bar
     */
    public void setActionBarOverflowColor(int overflowColor) {
    	scanController.setOverflowColor(overflowColor);
    }
    
    /**
     * replaces the supported card types of an existing instance
     */
    private void setSupportedCardTypes(ArrayList supportedCardTypes) {
    	scanController.setSupportedCardTypes(supportedCardTypes);
    }
    
    /**
     * change action bar icon
     */
    public void setActionBarIcon(Bitmap icon) {
    	scanController.setCustomIcon(icon);
    }
    
    /**
     * change keyboard icon
     */
    public void setKeyInIcon(Bitmap icon) {
    	scanController.setKeyInIcon(icon);
    }
    
    /**
     * change flash on icon
     */
    public void setFlashOnIcon(Bitmap icon) {
    	scanController.setFlashOnIcon(icon);
    }
    
    /**
     * change flash off icon
     */
    public void setFlashOffIcon(Bitmap icon) {
    	scanController.setFlashOffIcon(icon);
    }
    
    /**
     * change camera chooser icon
     */
    public void setCameraChooserIcon(Bitmap icon) {
    	scanController.setCameraChooserIcon(icon);
    }
    
    /**
     * change overflow icon
     */
    public void setOverflowIcon(Bitmap icon) {
    	scanController.setOverflowIcon(icon);
    }
    
    /**
     * enable/disable debugging
     * @param enabled enables/disables debug log
     */
    public void setDebugLog(boolean enabled) {
    	Logger.setDebugEnabled(enabled);
    }
    
    /**
     * @param rootActivity rootActivity
     */
    public void setRootActivity(Activity rootActivity) {
    	this.rootActivity = rootActivity;
    }
    
    public void setCallback(INetswipeScannerCallback callback) {
    	this.callback = callback;
    }
    
    /**
     * enables/disables the vibrate effect
     * @param value flag to set
     */
    public void setVibrateEffect(boolean value) {
    	scanController.setVibrate(value);
    }
    
    /**
     * sets the sound effect
     */
    public void setSoundEffect(int rawFileID) {
    	scanController.setPlaySound(rawFileID);
    }
    
    /**
     * sets the typeface used for fonts
     */
    public void setTypeface(Typeface typeface) {
    	// Static call, so the typeface is held by the controller class rather than by this
    	// instance.
    	NetswipeScanSDKController. setTypeface(typeface);
    }
    
    /**
     * allow manual entry of payment card information
     * @param allowed flag to set
     */
    public void allowManualCardInformationInput(boolean allowed) {
    	scanController.setKeyInEnabled(allowed);
    }
    
    /**
     * allow manual entry of payment card details
     * @param requestExpiryDate
     * @param requestCSVNumber
     */
    public void allowManualCardDetailInput(boolean requestExpiryDate, boolean requestCSVNumber) {
    	// The two flags are set independently, so either input can be enabled alone.
    	scanController.setExpiryInputEnabled(requestExpiryDate);
    	scanController.setCvcInputEnabled(requestCSVNumber);
    }
    
    /**
     * set maximum scan tries
     * @param maxTries maximum retries
     */
    public void setMaxScanAttempts(int maxTries) {
    	scanController.setMaxRetries(maxTries);
    }
    
    /**
     * start card scan
     */
    public void openNetswipeScanner() {
    	// Registered before scanning starts, so results from the scan screen reach the receiver.
    	// The receiver unregisters itself after a cancel or a finish, so each open registers it
    	// again.
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.ixrerex.sdk.ACTION_SDK_CANCELED");
    	filter.addAction("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
    	filter.addAction("com.ixrerex.sdk.ACTION_NEW_SCAN_REFERENCE_RECEIVED");
    	LocalBroadcastHelper.getInstance(rootActivity)
    		.registerReceiver(resultReceiver, filter);
    	scanController.startScanning();
    	scanController.launchScanScreen();
    }
    
    /**
     * close SDK activities
     */
    public void closeNetswipeScanner() {
    	// Ends the session as a finish or cancel does, so the next open registers the receivers once.
    	Intent finishAllActivitiesIntent = new Intent("com.ixrerex.sdk.ACTION_FINISH_ALL_ACTIVITIES");
    	LocalBroadcastHelper.getInstance(rootActivity).sendBroadcast(finishAllActivitiesIntent);
    	LocalBroadcastHelper.getInstance(rootActivity).unregisterReceiver(resultReceiver);
    	scanController.stopScanning();
    }
    
    /**
     * finds out if device is rooted by looking for a set-user-ID su binary in the $PATH directories
     * @return true if device is rooted
     */
    public boolean isRooted() {
		// Each PATH entry gets "/su" appended. For example "/sbin:/system/bin" gives /sbin/su and
		// /system/bin/su, and an empty entry gives "/su".
		String[] paths = System.getenv("PATH").split(":");
		
		for (String path : paths) {
			File file = new File(path + "/su");
			// Existence alone is not enough: the file's listing must also show the set-user-ID
			// bit.
			if(file.exists() && isSetUidBinary(file.getAbsolutePath())) {
				Logger.debug(TAG, "Found adequate su binary at " + file.getAbsolutePath());
				return true;
			}
		}
		
		return false;
    }
    
    private boolean isSetUidBinary(String path) {
    	BufferedReader is = null;
        Process process = null;
		try {
			// Reads only the first output line, which for a single file is that file's entry.
			process = Runtime.getRuntime().exec("ls -la "+path);
			process.waitFor();
        	is = new BufferedReader(new InputStreamReader(process.getInputStream()));
        	String line = is.readLine();
          	// Requires a regular file ('-') with 's' in the owner-execute slot, so "-rwsr-xr-x"
          	// matches and "-rwxr-xr-x" does not. Inside the brackets '|' is just one more allowed
          	// char.
          	if (line != null && line.matches("-[r|-][w|-]s[r|-][w|-][x|s|-].*")) {
          		return true;
          	}
		} catch (Exception e) {
			// Any failure, such as exec or an interrupted wait, falls through to returning false.
			e.printStackTrace();
		} finally {
			// Closed in finally so the reader is released on both the match and the failure paths.
			if (is != null) {
				try {
					is.close();
	 			} catch (IOException e) {
					e.printStackTrace();
				}
			}
 		}
		Logger.debug(TAG, path + " is not set-user-ID");
    	return false;
    }
}
