/*
 * Obtains a PayPal preapproval for the session's payer while showing a cancelable progress dialog.
 * runInBackground sets up the PayPal library when no instance exists and records a new PayPal fund
 * source in the session as pending. It then fetches a preapproval key from the server through
 * either the first-time or the returning-user request and returns what PayPal's preapprove gives
 * for that key. handleResult treats its argument as an Intent and starts it for a result, while
 * handleFailure only calls the empty prepare hook, which subclasses may override.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPreapproval;
import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.FundSourceStatus;
import com.elnerio.android.lib.model.PayPalPaymentMethod;
import com.elnerio.android.lib.request.PayPalAddUserRequest;
import com.elnerio.android.lib.request.PayPalRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Launches the PayPal preapproval related task.
 */
public class PayPalPreapprovalTask extends ServerTask {

    /**
     * The device locale is cut to its first five characters and matched against this list, falling
     * back to en_US. For example, en_US_POSIX becomes en_US and matches, de_LU is absent and falls
     * back, and a bare ja stays ja and also falls back.
     */
    private final String[] supportedLocales = new String[]{"zh_HK", "zh_TW", "nl_BE", "nl_NL", "en_AU", "en_BE", "en_FR", "en_DE", "en_GB", "en_HK", "en_IN", "en_JP", "en_MX", "en_NL", "en_PL", "en_SG", "en_ES", "en_CH", "en_TW", "en_US", "fr_BE", "fr_CA", "fr_FR", "fr_CH", "de_AT", "de_DE", "de_CH", "it_IT", "ja_JP", "es_AR", "es_MX", "es_ES", "pl_PL", "pt_BR"};

    public PayPalPreapprovalTask(Context context) {
        super(context, ResourceLoader.getString(R.string.paypal_loading));
        // Cancelling the progress dialog, for example with the back key, cancels this task through
        // PayPalCancelListener.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new PayPalCancelListener(this));
    }

    /**
     * Empty here, and handleFailure is its only caller in this class.
     */
    protected void prepare() {
    }

    /**
     * Delegates to {@link #prepare()}.
     */
    @Override
    protected void handleFailure() {
        prepare();
    }

    /**
     * A new activity is created to collect the payer's PayPal login credentials and handle the response.
     *
     * @param result the PayPal preapproval response handled by a new intent.
     */
    @Override
    protected final void handleResult(Object result) {
        Intent intent = (Intent) result;
        CheckoutActivity activity = CheckoutFlow.getInstance().getActivity();
        try {
            // Request code 1 is what the activity receives together with the result.
            activity.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            // FORCE_EXIT is stored in the session before the missing-PayPal error is shown.
            CheckoutSession.getInstance().put("FORCE_EXIT", true);
            activity.showError(ResourceLoader.getString(R.string.missing_paypal));
        }
    }

    /**
     * Initialises PayPal if needed, requests a preapproval key from the server and starts the PayPal preapproval.
     *
     * @param params not used
     * @return the intent returned by the PayPal preapproval
     */
    @Override
    protected final Object runInBackground(Object[] params) {
        PayPal pp = PayPal.getInstance();
        // Library setup and language selection happen only while PayPal has no instance yet.
        if (pp == null) {
            String paypalIdKey = CheckoutSession.getInstance().getSystemVariables().getValue("PAYPAL_APPLICATION_ID");
            int paypalEnv = 1;
            // the sandbox application id selects the sandbox environment
            if ("<PAYPAL_SANDBOX_APP_ID>".equals(paypalIdKey)) {
                paypalEnv = 0;
            }
            pp = PayPal.initWithAppID(context, paypalIdKey, paypalEnv);
            ArrayList<String> supportedLanguages = new ArrayList(Arrays.asList(supportedLocales));
            String lang = Locale.getDefault().toString();
            lang = lang.substring(0, Math.min(lang.length(), 5));
            String language = supportedLanguages.contains(lang) ? lang : "en_US";
            pp.setLanguage(language);
        }

        PayPalPaymentMethod cardFundSource = new PayPalPaymentMethod();
        cardFundSource.setStatus(FundSourceStatus.PENDING);
        // The fund source is stored as PENDING before the key request, so if that request fails it
        // stays in the session with that status.
        CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", cardFundSource);
        String key = null;
        if (CheckoutSession.getInstance().getBoolean("IS_FIRST_TIME")) {
            key = new PayPalAddUserRequest(context).fetchPreapprovalKey();
        } else {
            key = new PayPalRequest(context).fetchPreapprovalKey();
        }

        // A null key aborts with PaymentException, so the key is attached and the status moves to
        // INACTIVE only once a key exists.
        if (null == key) {
            throw new PaymentException("Error to call PayPal API. Please try again later.");
        }
        cardFundSource.setPreapprovalKey(key);
        cardFundSource.setStatus(FundSourceStatus.INACTIVE);
        cardFundSource.resetType();

        PayPalPreapproval preapproval = new PayPalPreapproval();
        preapproval.setCurrencyType(CheckoutSession.getInstance().getString("CURRENCY_CODE"));
        preapproval.setMerchantName("Example Checkout Co.");
        pp = PayPal.getInstance();
        pp.setPreapprovalKey(key);
        return pp.preapprove(preapproval, context);
    }
}
