/*
 * Runs as one JUnit test so that Robolectric supplies the Android runtime. A missing property
 * leaves its extra out, letting the checkout's own checks produce the error dialog. The server is
 * stopped in finally, even when the wait times out.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;

import android.app.Dialog;
import android.content.Intent;

import com.elnerio.android.lib.billing.InfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/**
 * Starts CheckoutActivity as a merchant app does, against the stand-in payment server with that app registered,
 * prints the screen it reaches (or its error), then leaves it with back as a user would and prints the result Intent.
 * Run with: mvn -q test -Dtest=CheckoutStart -Dapp.key=KEY -Damount=10.5 -Dcurrency=USD
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutStart {

	@Test
	public void run() throws Exception {
		String appKey = System.getProperty("app.key"), amount = System.getProperty("amount");
		PaymentServer server = startServer();
		try {
			if (appKey != null) {
				server.addApp(appKey);
			}
			CheckoutActivity activity = start(intent(appKey, amount == null ? null : Double.valueOf(amount),
					System.getProperty("currency")));
			// Waits for a screen or an error dialog, whichever the input leads to; anything else
			// times out after 10 s.
			waitFor(() -> screen() != -1 || latestDialog() instanceof InfoDialog);
			Dialog shown = screen() != -1 ? screenDialog() : latestDialog();
			System.out.println((screen() != -1 ? "Screen " + screen() : "Error dialog") + ": " + texts(shown));

			shown.onBackPressed();
			waitFor(activity::isFinishing);
			Intent result = resultIntent(activity);
			// getExtras prints every result extra, for example the error code and message when the
			// checks refused the input.
			System.out.println("Result: " + (resultCode(activity) == CheckoutActivity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
					+ (result == null ? ", no data" : ", " + result.getExtras()));
		} finally {
			stopServer(server);
		}
	}
}
