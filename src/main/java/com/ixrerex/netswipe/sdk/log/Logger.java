package com.ixrerex.netswipe.sdk.log;

import android.util.Log;

public class Logger {
	
	/**
	 * flag to enable debugging
	 */
	private static boolean debugEnabled = false;
	
	/**
	 * enable debugging, enabled in NetswipeScanSDK.setDebugLog(true)
	 * @param enabled enable debugging
	 */
	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}
	
	/**
	 * always log errors
	 */
	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
		
	/**
	 * send a Log.d if debugging is enabled
	 */
	public static void debug(String tag, String msg) {
		log(tag, msg, false);
	}
	
	/**
	 * send a Log.d
	 * @param force if true log will be printed independent from debug flag
	 */
	public static void log(String tag, String msg, boolean force) {
		// force bypasses debugEnabled, so a line can print while debugging is off. error and warn
		// skip the flag entirely and always print.
		if (debugEnabled || force)Log.d(tag, msg);
	}
	
	/**
	 * always log warnings
	 */
	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

}
