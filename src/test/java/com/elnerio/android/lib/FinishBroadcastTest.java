/*
 * Checks how CheckoutActivity reacts to the FINISH_ZOOZ broadcast a merchant app sends. With
 * ZOOZ_IS_FINISH_CALLBACK set, the checkout stays on its last screen after paying and closes only
 * when the broadcast arrives. Without that flag the broadcast is ignored. A card saved through
 * SavedFundSourceTest lets the first test skip the card form.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static com.elnerio.android.lib.SavedFundSourceTest.saveCard;
import static com.elnerio.android.lib.SavedFundSourceTest.savedCardRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentserver.PaymentServer;

/** The merchant app closes the checkout with a FINISH_ZOOZ broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FinishBroadcastTest {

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

	private static void finishZooz() {
		// Sent through the application context, so it reaches any receiver registered there.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CheckoutActivity.FINISH_ZOOZ));
	}

	@Test
	public void afterThePaymentTheMerchantClosesItAndTheCustomerStaysRemembered() {
		// Saves a card first, so this checkout opens on the saved-sources screen 6.
		saveCard();
		CheckoutActivity activity = start(intent("KEY", 5.0, "USD")
				.putExtra(CheckoutActivity.ZOOZ_IS_FINISH_CALLBACK, true)
				.putExtra(CheckoutActivity.ZOOZ_CALLBACK_ACTION, "shop.PAID"));
		waitFor(() -> screen() == 6);
		savedCardRow().performClick();
		waitFor(() -> screen() == 1);
		// The first field on the pay screen takes the security code for the saved card.
		views(screenDialog().getWindow().getDecorView(), EditText.class).get(0).setText("123");
		screenDialog().findViewById(11).performClick();
		// RESULT_OK is set as soon as the payment succeeds, before any close.
		waitFor(() -> resultCode(activity) == Activity.RESULT_OK);
		// the pay screen stays until the merchant closes it
		assertEquals(1, screen());
		String udid = server.payments().get(0).udid;
		// The device is not yet remembered while the checkout is still open.
		assertFalse(server.device(udid).remembered);

		finishZooz();
		waitFor(activity::isFinishing);
		// remembered turns true only once the broadcast has closed the checkout.
		assertTrue(server.device(udid).remembered);
		assertEquals(1, server.device(udid).sources.size());
		// Index 1 is this checkout's payment; index 0 is the one saveCard made.
		assertEquals(server.payments().get(1).token, resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
	}

	@Test
	public void theMerchantClosesItWhileItIsStillConnecting() {
		CheckoutActivity activity;
		synchronized (server) { // the server answers nothing while this is held
			activity = start(intent("KEY", 5.0, "USD").putExtra(CheckoutActivity.ZOOZ_IS_FINISH_CALLBACK, true));
			finishZooz();
			// waitFor(() -> true) lets queued work run once; while the server is held, screen() is
			// still -1 because nothing has loaded.
			waitFor(() -> true);
			assertEquals(-1, screen());
		}
		waitFor(activity::isFinishing);
		// Closed before any answer, the checkout ends cancelled.
		assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
	}

	@Test
	public void onlyAFinishCallbackCheckoutClosesEvenOnANewDevice() {
		// Runs the same flow twice on a new device, which lands on the card form, screen 2, first
		// without the flag and then with it.
		for (boolean finishCallback : new boolean[] {false, true}) {
			CheckoutActivity activity = start(intent("KEY", 5.0, "USD")
					.putExtra(CheckoutActivity.ZOOZ_IS_FINISH_CALLBACK, finishCallback));
			waitFor(() -> screen() == 2);
			finishZooz();
			if (finishCallback) {
				waitFor(activity::isFinishing);
				assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
			} else {
				// Gives the broadcast a chance to be handled, then checks that nothing closed.
				waitFor(() -> true);
				assertFalse(activity.isFinishing());
				assertEquals(2, screen());
				// reset() runs before the second start, since this activity never finished.
				reset();
			}
		}
	}
}
