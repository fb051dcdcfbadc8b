// Stands for PayPal's payment library (com.paypal.android.MEP): its preapproval screen.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows what is to be preapproved and answers at once: RESULT_OK when a test has approved it
 * with setApproved(true), else RESULT_CANCELED (not approved). Without an app id or a
 * preapproval key it fails with result 2 and com.paypal.android.ERROR_MESSAGE. An approval
 * answers one preapproval only.
 */
public final class PayPalActivity extends Activity {

    static final String EXTRA_APP_ID = "com.paypal.android.APP_ID";
    static final String EXTRA_ENVIRONMENT = "com.paypal.android.ENVIRONMENT";
    static final String EXTRA_LANGUAGE = "com.paypal.android.LANGUAGE";
    static final String EXTRA_PREAPPROVAL_KEY = "com.paypal.android.PREAPPROVAL_KEY";
    static final String EXTRA_MERCHANT_NAME = "com.paypal.android.MERCHANT_NAME";
    static final String EXTRA_CURRENCY = "com.paypal.android.CURRENCY";

    /** Result code of a failed preapproval. */
    public static final int RESULT_FAILURE = 2;

    private static boolean approved;

    /** For tests only: whether the next preapproval is approved. */
    public static void setApproved(boolean approve) {
        approved = approve;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra(EXTRA_PREAPPROVAL_KEY);
        TextView text = new TextView(this);
        text.setText("PayPal preapproval " + key + " for " + getIntent().getStringExtra(EXTRA_MERCHANT_NAME)
                + " in " + getIntent().getStringExtra(EXTRA_CURRENCY));
        setContentView(text);

        if (key == null || key.length() == 0 || getIntent().getStringExtra(EXTRA_APP_ID) == null) {
            setResult(RESULT_FAILURE, getIntent().putExtra("com.paypal.android.ERROR_MESSAGE", "No application id or preapproval key"));
        } else {
            setResult(approved ? RESULT_OK : RESULT_CANCELED);
        }
        approved = false;
        finish();
    }
}
