/*
 * Robolectric tests of the carrier-billing path against a PaymentServer app that has an SMS number
 * and program id 7. payWithOperator drives the checkout from the payment-type screen through the
 * operator row and the pay button, until the shadow SMS manager records a message to that number.
 * Each test then either hands the message to the server and expects success, or withholds it and
 * expects Pending.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.findText;
import static com.elnerio.android.lib.CheckoutTestSupport.intent;
import static com.elnerio.android.lib.CheckoutTestSupport.resultCode;
import static com.elnerio.android.lib.CheckoutTestSupport.resultIntent;
import static com.elnerio.android.lib.CheckoutTestSupport.screen;
import static com.elnerio.android.lib.CheckoutTestSupport.screenDialog;
import static com.elnerio.android.lib.CheckoutTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import paymentserver.PaymentServer;

/** Carrier billing: the SIM's operator on the payment-type screen, an SMS to the carrier, then the payment status. */
@RunWith(RobolectricTestRunner.class)
public class CarrierBillingTest {

	private PaymentServer server;
	/**
	 * The shadow records what the code sends through the default SmsManager, so tests read its
	 * destination and body.
	 */
	private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	@Before
	public void setUp() throws IOException {
		server = CheckoutTestSupport.startServer();
		PaymentServer.App app = server.addApp("app-key");
		app.carrierBillingSmsNumber = "5555";
		app.programId = 7;
		// The SIM operator name set here is the text the tests then look for on screens 9 and 1.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("Orange");
	}

	@After
	public void tearDown() {
		CheckoutTestSupport.stopServer(server);
	}

	/** Starts the checkout, checks the price on the payment-type screen, chooses the operator and pays on screen 1. */
	private Activity payWithOperator(Intent intent, String price) {
		Activity activity = CheckoutTestSupport.start(intent);
		waitFor(() -> screen() == 9);
		assertNotNull(findText(screenDialog(), price));
		// The operator text sits inside a list row: its parent is the row and the row's parent is
		// the ListView. An item click is sent so that the list's listener runs.
		View row = (View) findText(screenDialog(), "Orange").getParent();
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		waitFor(() -> screen() == 1);
		assertNotNull(findText(screenDialog(), "Pay with your Orange phone bill"));
		screenDialog().findViewById(11).performClick();
		// The message is sent after the click returns, so the test idles until the shadow records
		// one.
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("5555", sms.getLastSentTextMessageParams().getDestinationAddress());
		return activity;
	}

	@Test
	public void paysByAnSmsTheCarrierDelivers() {
		Intent intent = intent("app-key", 3.5, "USD");
		// With these two extras and level low, screen 9 shows €1.00 EUR instead of the merchant's
		// 3.50 USD.
		intent.putExtra(CheckoutActivity.ZOOZ_SET_PRICE_BY_CARRIER_BILLING, true);
		intent.putExtra(CheckoutActivity.ZOOZ_CARRIER_BILLING_PRICE_LEVEL, "low");
		Activity activity = payWithOperator(intent, "€1.00 EUR");
		String text = sms.getLastSentTextMessageParams().getText();
		// Passing the sent body to the server plays the carrier's delivery; the payment then
		// succeeds and the flow reaches screen 4.
		server.receiveSms(text);
		waitFor(() -> screen() == 4);

		PaymentServer.Payment payment = server.payments().get(0);
		// The body is PAY and the device id, then the program id and transaction GUID, joined by
		// ||.
		assertEquals("PAY " + payment.udid + "||7||" + payment.trxGUID, text);
		assertEquals(PaymentServer.SUCCEED, payment.status);
		assertEquals(Activity.RESULT_OK, resultCode(activity));
		assertEquals("Succeed", resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		assertEquals(payment.token, resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
	}

	/** The carrier refuses the SMS (the test hands it on to no one): the server's status stays Pending. */
	@Test
	public void anSmsTheCarrierRefusesLeavesThePaymentPending() {
		// Without the carrier-price extras, screen 9 shows the merchant's own price.
		Activity activity = payWithOperator(intent("app-key", 3.5, "USD"), "$3.50 USD");
		waitFor(() -> screen() == 4);

		// receiveSms is never called, so the server keeps the payment Pending and the result
		// reports it.
		assertEquals(PaymentServer.PENDING, server.payments().get(0).status);
		assertEquals("Pending", resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		assertNotNull(findText(screenDialog(), "Your payment is being processed. You will be notified once it is completed."));
	}
}
