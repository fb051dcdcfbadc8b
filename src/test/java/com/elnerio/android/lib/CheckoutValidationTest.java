/*
 * Robolectric tests of the checkout's input checks. Each bad intent must show an error dialog
 * without reaching a screen or the server, then cancel with that message. Valid amounts in each
 * accepted form must reach the card form, with the amount and key stored in the session.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.elnerio.android.lib.model.ZooZSubscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutValidationTest {

	private PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = CheckoutTestSupport.startServer();
		server.addApp("KEY");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	@Test
	public void eachMissingOrInvalidInputShowsTheErrorAndCancels() {
		Intent unknownAction = intent("KEY", 10.0, "USD")
				.putExtra(CheckoutActivity.ZOOZ_SUBSCRIPTION, new ZooZSubscription("month", 1, 3, false))
				.putExtra(CheckoutActivity.ZOOZ_SUBSCRIPTION_ACTION, "renew");
		// Each case pairs an intent with the exact message its dialog and result must carry.
		Object[][] cases = {
				{intent("KEY", 10.0, null), "Missing required parameter: ZOOZ_CURRENCY_CODE"},
				{intent("KEY", -1.0, "USD"), "Invalid value for ZOOZ_AMOUNT"},
				{intent(null, 10.0, "USD"), "Missing required parameter: ZOOZ_APP_KEY"},
				{unknownAction, "Invalid value for ZOOZ_SUBSCRIPTION_ACTION."}};
		for (Object[] c : cases) {
			CheckoutActivity activity = start((Intent) c[0]);
			// The error shows during start itself, so it is read without waitFor.
			Dialog error = latestDialog();
			assertTrue(error.isShowing());
			assertNotNull(findText(error, (String) c[1]));
			assertEquals(-1, screen());

			error.onBackPressed();
			waitFor(activity::isFinishing);
			assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
			// Every validation failure gives error code 1, whatever the field.
			assertEquals(1, resultIntent(activity).getIntExtra(CheckoutActivity.ZOOZ_ERROR_CODE, 0));
			assertEquals(c[1], resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_ERROR_MSG));
			// nothing went to the server
			assertNull(server.device(CheckoutSession.getInstance().getUdid(activity)));
			reset();
		}
	}

	@Test
	public void amountIsReadAsDoubleAsIntOrUnderTheOldKeys() {
		Intent[] intents = {intent("KEY", null, "USD").putExtra(CheckoutActivity.ZOOZ_AMOUNT, 12),
				intent(null, null, null).putExtra(CheckoutActivity.APP_KEY, "KEY")
						.putExtra(CheckoutActivity.PAY_AMOUNT, 7.5).putExtra(CheckoutActivity.CURRENCY_CODE, "USD"),
				// only a negative amount is refused
				intent("KEY", null, "USD")};
		// Expected amounts in the same order: the int extra 12 reads as 12.0, the old keys give
		// 7.5, and an absent amount gives 0.
		double[] amounts = {12, 7.5, 0};
		for (int i = 0; i < intents.length; i++) {
			start(intents[i]);
			waitFor(() -> screen() == 2);
			assertEquals(amounts[i], CheckoutSession.getInstance().getDouble("PAY_AMOUNT"), 0);
			assertEquals("KEY", CheckoutSession.getInstance().getString("APP_KEY"));
			reset();
		}
	}
}
