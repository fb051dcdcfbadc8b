/*
 * Tests the ELV bank-account flow against a local payment server: choose ELV among the payment
 * types, fill holder, account and bank number on the form, then pay or authorize on screen 1. The
 * server is fresh for each test with ELV enabled for KEY, and records payments, devices and their
 * saved sources. The tests read these back to check what the form sent. The helpers wait for the
 * screen they need before acting, so they must be called in flow order: chooseElv, submit, pay.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnerio.android.lib.billing.SelectPaymentTypeDialog;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/** ELV: the bank account form (screen 16), then the pay screen (1). */
@RunWith(RobolectricTestRunner.class)
public class ElvBankAccountTest {

	private PaymentServer server;

	@Before
	public void setUp() throws IOException {
		server = startServer();
		// Enables ELV for the KEY app used by every Intent here.
		server.addApp("KEY").elv = true;
	}

	@After
	public void tearDown() {
		stopServer(server);
	}

	/** Chooses ELV, listed after the card, on the payment types (screen 9). */
	private static void chooseElv() {
		waitFor(() -> screen() == 9);
		ListView types = ((SelectPaymentTypeDialog) screenDialog()).getTypesList();
		// Index 1 is clicked because ELV follows the card entry in the list.
		shadowOf(types).performItemClick(1);
		waitFor(() -> screen() == 16);
	}

	/** Types holder, account and bank number into the form and taps Next. */
	private static void submit(String holder, String account, String bank) {
		// Fields in view-tree order: 0 is the holder, 1 the account, 2 the bank number.
		List<EditText> fields = views(screenDialog().getWindow().getDecorView(), EditText.class);
		fields.get(0).setText(holder);
		fields.get(1).setText(account);
		fields.get(2).setText(bank);
		findText(screenDialog(), "Next").performClick();
	}

	/** Taps the pay (or authorize) button of screen 1. */
	private static void pay() {
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
	}

	@Test
	public void paysWithTheAccountThenWithItsSavedSource() {
		CheckoutActivity activity = start(intent("KEY", 20.0, "EUR"));
		chooseElv();
		submit("Anna Meier", "1234567890", "37040044");
		waitFor(() -> screen() == 1);
		// Only the last four account digits are shown, masked: 1234567890 appears as **** 7890.
		assertTrue(texts(screenDialog()).contains("**** 7890"));
		// back from the pay screen brings the form back with what was typed
		screenDialog().onBackPressed();
		waitFor(() -> screen() == 16);
		assertEquals("1234567890", views(screenDialog().getWindow().getDecorView(), EditText.class).get(1).getText().toString());
		// The kept values are sent again unchanged by tapping Next.
		findText(screenDialog(), "Next").performClick();
		pay();
		waitFor(() -> screen() == 4);
		PaymentServer.Payment paid = server.payments().get(0);
		assertEquals("ELV", paid.type);
		// Delta 0, so the 20.0 must arrive exactly.
		assertEquals(20, paid.amount, 0);
		assertEquals("Succeed", paid.status);
		PaymentServer.Source account = server.device(paid.udid).sources.get(paid.sourceId);
		assertEquals("Anna Meier", account.fields.get("bankAccountHolder"));
		assertEquals("37040044", account.fields.get("bankNumber"));
		// bankCountry is never typed on the form, yet the saved source must carry DE.
		assertEquals("DE", account.fields.get("bankCountry"));
		Intent result = resultIntent(activity);
		assertEquals("ELV", result.getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));
		assertEquals("Succeed", result.getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		findText(screenDialog(), "Finish").performClick();
		waitFor(activity::isFinishing);

		// the next checkout offers the saved account and pays with it
		CheckoutActivity again = start(intent("KEY", 5.0, "EUR"));
		// A device with a saved source skips the types list and opens on screen 6, where the
		// account row is tapped by its masked number.
		waitFor(() -> screen() == 6);
		((View) findText(screenDialog(), "**** 7890").getParent()).performClick();
		pay();
		waitFor(() -> screen() == 4);
		// The same sourceId as the first payment shows the saved account was reused and no new one
		// was added.
		assertEquals(paid.sourceId, server.payments().get(1).sourceId);
		assertEquals(5, server.payments().get(1).amount, 0);
		assertEquals("Succeed", resultIntent(again).getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
	}

	@Test
	public void firstMissingFieldGetsItsMessage() {
		start(intent("KEY", 20.0, "EUR"));
		chooseElv();
		// Row i is paired with errors[i]. Each row leaves a different field empty, and the form
		// names the first empty one in holder, account, bank order, so the all-empty row gives the
		// holder message.
		String[][] inputs = {{"", "", ""}, {"Anna Meier", "", "37040044"}, {"Anna Meier", "1234567890", ""}};
		int[] errors = {R.string.elv_missing_account_holder, R.string.elv_missing_account_number,
				R.string.elv_missing_bank_number};
		for (int i = 0; i < errors.length; i++) {
			submit(inputs[i][0], inputs[i][1], inputs[i][2]);
			assertTrue(texts(latestDialog()).contains(ResourceLoader.getString(errors[i])));
			// Each refusal keeps the form on screen 16.
			assertEquals(16, screen());
		}
	}

	@Test
	public void authorizesAccountsWithoutPaying() {
		// A null amount with ZOOZ_IS_AUTHORIZE asks only to store the account, without charging
		// it.
		Intent intent = intent("KEY", null, "EUR");
		intent.putExtra(CheckoutActivity.ZOOZ_IS_AUTHORIZE, true);
		CheckoutActivity activity = start(intent);
		chooseElv();
		submit("Anna Meier", "1234567890", "37040044");
		pay();
		waitFor(() -> screen() == 4);
		assertEquals("ELV", resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));
		// The device record is looked up by the udid the session holds, since no payment exists to
		// read it from.
		PaymentServer.Device device = server.device(CheckoutSession.getInstance().getUdid(activity));
		String key = device.key;
		findText(screenDialog(), "Finish").performClick();
		waitFor(activity::isFinishing);

		// with the device's key a second account is added through the secured command, which keeps the key
		start(intent);
		waitFor(() -> screen() == 6);
		findText(screenDialog(), "Add new payment method").performClick();
		chooseElv();
		submit("Anna Meier", "998877", "10020030");
		pay();
		waitFor(() -> screen() == 4);
		// The second account joins the same device record, its key is unchanged, and no payment
		// was ever created.
		assertEquals(2, device.sources.size());
		assertEquals(key, device.key);
		assertTrue(server.payments().isEmpty());
	}

	@Test
	public void refusedAccountOffersAnotherFundSource() {
		start(intent("KEY", 20.0, "EUR"));
		chooseElv();
		// a bank code has eight digits: the server refuses this one
		submit("Anna Meier", "1234567890", "3704004");
		pay();
		// The refusal shows only after Pay, as the use_different_fs prompt, while the app stays on
		// screen 1 and the server records nothing.
		waitFor(() -> texts(latestDialog()).contains(ResourceLoader.getString(R.string.use_different_fs)));
		assertEquals(1, screen());
		assertTrue(server.payments().isEmpty());
	}
}
