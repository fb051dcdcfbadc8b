/*
 * Tests paying or authorizing with a newly entered card: the card form on screen 2, the pay screen
 * 1, and the thank-you screens 4 or 5. Apps are registered on the local server: CARDS for plain
 * cards, SHOP with PayPal enabled so its checkouts open on the types list (screen 9), and EUROS,
 * added in one test, which accepts only EUR. After each flow the tests read the server's payments
 * and device records (key, sources) and compare them with the result Intent and the callback
 * broadcast. Later checkouts in the same test show what the remembered device is offered.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elnerio.android.lib.billing.SelectPaymentTypeDialog;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentserver.PaymentServer;

/** A new card: the card form (screen 2), then pay or authorize with it (screen 1) and the thank-you page (4 or 5). */
@RunWith(RobolectricTestRunner.class)
public class NewCardPaymentTest {

	/**
	 * Card numbers typed into field 1; their last four digits appear in the masked text and in the
	 * result, e.g. 1111 and 0005.
	 */
	private static final String VISA = "4111111111111111", AMEX = "378282246310005";

	private PaymentServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		server.addApp("CARDS");
		// SHOP checkouts open on the types list at screen 9, while CARDS ones go straight to the
		// form.
		server.addApp("SHOP").payPal = true;
	}

	@After
	public void tearDown() {
		stopServer(server);
	}

	/** Types the values into the form's fields from the top (null leaves one as it is) and taps Next. */
	private static void submit(String... values) {
		// Values map onto the form's EditTexts in view-tree order, starting with holder, number,
		// month, year, security code and e-mail. A null keeps that field's text, so a later call
		// can change one field and keep the rest. When the holder field is hidden the values shift
		// by one, as in authorizesACardWithoutAnAmount.
		List<EditText> fields = views(screenDialog().getWindow().getDecorView(), EditText.class);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				fields.get(i).setText(values[i]);
			}
		}
		// Every call ends with one tap on view 21, the form's Next.
		screenDialog().findViewById(21).performClick();
	}

	/** Pays with the card a first-time device enters on the form, and ends at the thank-you page. */
	private CheckoutActivity payFirstTime(Intent intent) {
		// Starts on a device with no saved source, so the form is expected at once.
		CheckoutActivity activity = start(intent);
		waitFor(() -> screen() == 2);
		submit("Jane Doe", VISA, "12", "35", "123", "jane@example.com", "123456789");
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		return activity;
	}

	@Test
	public void paysWithANewCardChosenAmongThePaymentTypes() {
		Intent intent = intent("SHOP", 12.5, "USD");
		intent.putExtra(CheckoutActivity.ZOOZ_CALLBACK_ACTION, "shop.PAID");
		CheckoutActivity activity = start(intent);
		waitFor(() -> screen() == 9);
		shadowOf(((SelectPaymentTypeDialog) screenDialog()).getTypesList()).performItemClick(0);
		waitFor(() -> screen() == 2);
		submit("Jane Doe", VISA, "12", "35", "123", "jane@example.com", "123456789");
		waitFor(() -> screen() == 1);
		// The masked number ends with a space, and contains needs that exact string.
		assertTrue(texts(screenDialog()).containsAll(List.of("Pay with", "**** 1111 ", "Pay now")));
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);

		PaymentServer.Payment payment = server.payments().get(0);
		assertEquals(12.5, payment.amount, 0);
		assertEquals("USD", payment.currency);
		assertEquals("Succeed", payment.status);
		findText(screenDialog(), "Finish").performClick();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, resultCode(activity));
		// ZOOZ_CALLBACK_ACTION makes the same result go out as a broadcast with that action; the
		// loop below checks both copies.
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("shop.PAID", broadcast.getAction());
		for (Intent result : List.of(resultIntent(activity), broadcast)) {
			assertEquals("VISA", result.getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));
			assertEquals("1111", result.getStringExtra(CheckoutActivity.ZOOZ_LAST_FOUR_DIGITS));
			assertEquals("Succeed", result.getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
			assertEquals(payment.token, result.getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
			assertEquals(payment.id, result.getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_DISPLAY_ID));
		}
	}

	@Test
	public void emailGivenUnderAnOlderKeyIsKeptOverTheDevicesAccount() {
		// An account is registered on the device, yet the e-mail passed in the Intent is the one
		// found in field 5.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@gmail.com", "com.google"));
		start(intent("CARDS", 5.0, "USD").putExtra(CheckoutActivity.EMAIL_ADDRESS_ATTRIBUTE, "ann@example.com"));
		waitFor(() -> screen() == 2);
		assertEquals("ann@example.com", views(screenDialog().getWindow().getDecorView(), EditText.class).get(5).getText().toString());
	}

	@Test
	public void formRefusesWrongInputWithItsOwnMessages() {
		Intent intent = intent("CARDS", 5.0, "USD");
		// Requiring the ZIP adds an eighth field, the last value in each row below.
		intent.putExtra(CheckoutActivity.ZOOZ_REQUIRE_ZIP_CODE, true);
		start(intent);
		waitFor(() -> screen() == 2);
		// typing a whole number that fails the Luhn check is refused at once
		views(screenDialog().getWindow().getDecorView(), EditText.class).get(1).setText("4111111111111112");
		assertTrue(texts(latestDialog()).contains(ResourceLoader.getString(R.string.invalid_credit_card)));
		// Row i is paired with errors[i]; each row repairs the previous fault and breaks one
		// field, and nulls keep what earlier rows typed. In order the rows give: a number failing
		// the check, a refused Discover number, a rejected month and year, a two-digit code, an
		// e-mail without a suffix, an empty holder, and an empty ZIP.
		String[][] inputs = {
				{"Jane Doe", "4111111111111112", "12", "35", "123", "jane@example.com", "1", "10115"},
				{null, "6011111111111117", null, null, null, null, null, null},
				{null, VISA, "01", "20", null, null, null, null},
				{null, null, "12", "35", "12", null, null, null},
				{null, null, null, null, "123", "jane@example", null, null},
				{"", null, null, null, null, "jane@example.com", null, null},
				{"Jane Doe", null, null, null, null, null, null, ""}};
		String[] errors = {ResourceLoader.getString(R.string.invalid_credit_card), "Discover cards are not accepted.",
				"Invalid value for MM/YY", "The security code must be 3 digits long.",
				ResourceLoader.getString(R.string.email_invalid), "Please fill in: Card holder name",
				"Please fill in: ZIP code"};
		for (int i = 0; i < errors.length; i++) {
			submit(inputs[i]);
			assertTrue(errors[i], texts(latestDialog()).contains(errors[i]));
			// Each error dialog is dismissed before the next submit, and the form must still be
			// screen 2.
			latestDialog().dismiss();
			assertEquals(2, screen());
		}
		// Only the ZIP is missing now, so filling it lets the form through.
		submit(null, null, null, null, null, null, null, "10115");
		waitFor(() -> screen() == 1);
		assertTrue(texts(screenDialog()).contains("**** 1111 "));
	}

	@Test
	public void deviceWithAKeyAddsTheCardEncryptedAndRemembersItUntilUnchecked() {
		CheckoutActivity first = payFirstTime(intent("CARDS", 20.0, "USD"));
		findText(screenDialog(), "Finish").performClick();
		waitFor(first::isFinishing);
		PaymentServer.Device device = server.device(server.payments().get(0).udid);
		String key = device.key;
		device.pinHash = "PIN";

		// remembered: the card is offered; a second card goes with the device's key (secured command, no new key)
		CheckoutActivity second = start(intent("CARDS", 30.0, "USD"));
		waitFor(() -> screen() == 6);
		assertTrue(texts(screenDialog()).contains("**** 1111 "));
		findText(screenDialog(), "Add new payment method").performClick();
		waitFor(() -> screen() == 2);
		submit("Jane Doe", AMEX, "11", "36", "1234");
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
		// A second card added on a device that has a key ends on thank-you screen 5 instead of 4.
		waitFor(() -> screen() == 5);
		// The card went in under the existing key, the device now holds two sources, and the
		// charge is this checkout's 30.0.
		assertEquals(key, device.key);
		assertEquals(2, device.sources.size());
		assertEquals(30.0, server.payments().get(1).amount, 0);
		assertEquals("AmericanExpress", resultIntent(second).getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));

		// unchecked: rememberMe false, and the next checkout starts afresh at the form
		views(screenDialog().getWindow().getDecorView(), CheckBox.class).get(0).performClick();
		findText(screenDialog(), "Finish").performClick();
		waitFor(second::isFinishing);
		// Unchecking removes every source from the device record, including the first card.
		assertTrue(device.sources.isEmpty());
		start(intent("CARDS", 30.0, "USD"));
		// With nothing remembered the next checkout opens straight on the form.
		waitFor(() -> screen() == 2);
	}

	@Test
	public void kioskModeAlwaysForgetsTheCard() {
		Intent intent = intent("CARDS", 9.0, "USD");
		intent.putExtra(CheckoutActivity.ZOOZ_KIOSK_MODE, true);
		CheckoutActivity activity = payFirstTime(intent);
		// Kiosk mode shows no remember check box on the thank-you screen, and the card is dropped
		// once the checkout finishes.
		assertTrue(views(screenDialog().getWindow().getDecorView(), CheckBox.class).isEmpty());
		findText(screenDialog(), "Finish").performClick();
		waitFor(activity::isFinishing);
		assertTrue(server.device(server.payments().get(0).udid).sources.isEmpty());
	}

	@Test
	public void refusedPaymentOffersAnotherSourceAndTheErrorReachesTheResult() {
		// EUROS accepts only EUR, so this USD checkout is refused by the server only when Pay is
		// tapped.
		server.addApp("EUROS").currencies = "EUR";
		CheckoutActivity activity = start(intent("EUROS", 20.0, "USD"));
		waitFor(() -> screen() == 2);
		submit("Jane Doe", VISA, "12", "35", "123", "jane@example.com", "123456789");
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
		// The server's message appears together with the use_different_fs prompt; No declines
		// trying another source.
		waitFor(() -> findText(latestDialog(), "Currency USD is not accepted") != null);
		assertTrue(texts(latestDialog()).contains(ResourceLoader.getString(R.string.use_different_fs)));
		findText(latestDialog(), "No").performClick();
		assertTrue(server.payments().isEmpty());

		// back to the form, which keeps the card, and back again leaves the checkout
		screenDialog().onBackPressed();
		waitFor(() -> screen() == 2);
		assertEquals(VISA, views(screenDialog().getWindow().getDecorView(), EditText.class).get(1).getText().toString());
		screenDialog().onBackPressed();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
		// The refusal's code and message are carried into the cancelled result's extras.
		assertEquals(PaymentServer.NOT_ACCEPTED,
				resultIntent(activity).getIntExtra(CheckoutActivity.ZOOZ_RESPONSE_ERROR_CODE, 0));
		assertEquals("Currency USD is not accepted",
				resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_RESPONSE_ERROR_MESSAGE));
	}

	@Test
	public void authorizesACardWithoutAnAmount() {
		String[] keys = new String[2];
		// Two visits on one device: the first adds a VISA and gives the device a key, the second
		// adds an AMEX under that key.
		for (int visit = 0; visit < 2; visit++) {
			Intent intent = intent("SHOP", null, "USD");
			intent.putExtra(CheckoutActivity.ZOOZ_IS_AUTHORIZE, true);
			// With the holder name not required its field is absent, so the values below start at
			// the card number.
			intent.putExtra(CheckoutActivity.ZOOZ_IS_CARD_HOLDER_NAME_REQUIRED, false);
			CheckoutActivity activity = start(intent);
			if (visit == 1) {
				// the device has a key now (addPaymentOption); its first card is offered
				waitFor(() -> screen() == 6);
				findText(screenDialog(), "Add new payment method").performClick();
			}
			waitFor(() -> screen() == 9);
			shadowOf(((SelectPaymentTypeDialog) screenDialog()).getTypesList()).performItemClick(0);
			waitFor(() -> screen() == 2);
			assertFalse(texts(screenDialog()).contains("Card holder name"));
			// AMEX takes a four-digit security code, VISA three.
			submit(visit == 0 ? VISA : AMEX, "12", "35", visit == 0 ? "123" : "1234", "jane@example.com", "123456789");
			waitFor(() -> screen() == 1);
			assertTrue(texts(screenDialog()).containsAll(List.of("Payment method added", "Authorize")));
			screenDialog().findViewById(11).performClick();
			waitFor(() -> screen() == 4);
			assertTrue(texts(screenDialog()).containsAll(List.of(ResourceLoader.getString(R.string.thank_you_text_authorize),
					ResourceLoader.getString(R.string.remember_me_authorize))));
			PaymentServer.Device device = server.device(CheckoutSession.getInstance().getUdid(activity));
			findText(screenDialog(), "Finish").performClick();
			waitFor(activity::isFinishing);
			Intent result = resultIntent(activity);
			assertEquals(visit == 0 ? "VISA" : "AmericanExpress", result.getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));
			assertEquals(visit == 0 ? "1111" : "0005", result.getStringExtra(CheckoutActivity.ZOOZ_LAST_FOUR_DIGITS));
			// Authorizing creates no transaction, so there is no transaction id in the result.
			assertNull(result.getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
			// The device holds one source after the first visit and two after the second.
			assertEquals(visit + 1, device.sources.size());
			keys[visit] = device.key;
		}
		// Both visits leave the same key, and no payment is ever recorded.
		assertEquals(keys[0], keys[1]);
		assertTrue(server.payments().isEmpty());
	}

	@Test
	public void donateTextChangesThePayScreensWording() {
		Intent intent = intent("CARDS", 7.0, "USD");
		// ZOOZ_DONATE_TEXT swaps the pay wording on screen 1 for Donate wording.
		intent.putExtra(CheckoutActivity.ZOOZ_DONATE_TEXT, true);
		start(intent);
		waitFor(() -> screen() == 2);
		submit("Jane Doe", VISA, "12", "35", "123", "jane@example.com", "123456789");
		waitFor(() -> screen() == 1);
		assertTrue(texts(screenDialog()).containsAll(List.of("Donate with", "Donate")));
		assertFalse(texts(screenDialog()).contains("Pay now"));
	}
}
