// Stands for PayPal's payment library (com.paypal.android.MEP): the members this project calls.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * The library's entry point. getInstance() is null until initWithAppID; preapprove gives the
 * Intent of the preapproval screen (PayPalActivity), to start for a result.
 */
public final class PayPal {

    private static PayPal instance;

    private final String appId;
    private final int environment;
    private final float density;
    private String language;
    private String preapprovalKey;

    private PayPal(String appId, int environment, float density) {
        this.appId = appId;
        this.environment = environment;
        this.density = density;
    }

    public static PayPal getInstance() {
        return instance;
    }

    /**
     * @param environment 1 live, 0 sandbox
     */
    public static PayPal initWithAppID(Context context, String appId, int environment) {
        instance = new PayPal(appId, environment, context.getResources().getDisplayMetrics().density);
        return instance;
    }

    public float getDensity() {
        return density;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPreapprovalKey(String preapprovalKey) {
        this.preapprovalKey = preapprovalKey;
    }

    public Intent preapprove(PayPalPreapproval preapproval, Context context) {
        Intent intent = new Intent(context, PayPalActivity.class);
        intent.putExtra(PayPalActivity.EXTRA_APP_ID, appId);
        intent.putExtra(PayPalActivity.EXTRA_ENVIRONMENT, environment);
        intent.putExtra(PayPalActivity.EXTRA_LANGUAGE, language);
        intent.putExtra(PayPalActivity.EXTRA_PREAPPROVAL_KEY, preapprovalKey);
        intent.putExtra(PayPalActivity.EXTRA_MERCHANT_NAME, preapproval.getMerchantName());
        intent.putExtra(PayPalActivity.EXTRA_CURRENCY, preapproval.getCurrencyType());
        return intent;
    }
}
