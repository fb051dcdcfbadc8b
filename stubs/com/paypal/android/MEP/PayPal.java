// Stands for com.paypal.android.MEP.PayPal of PayPal's library: only the instance and screen density its views read.
package com.paypal.android.MEP;

import android.content.Context;

public final class PayPal {
	private static PayPal instance;
	private final float density;

	private PayPal(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		instance = new PayPal(context);
		return instance;
	}

	/** Null until initWithAppID has run. */
	public static PayPal getInstance() {
		return instance;
	}

	public float getDensity() {
		return density;
	}
}
