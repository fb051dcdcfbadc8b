/*
 * Runs the checkout activity under Robolectric against a local PaymentServer to cover a customer
 * who already has a saved card. Each test first calls saveCard, which goes through enterNewCard
 * and payWithNewCard to make one payment, then ends it with the click on view 42, so the device
 * has one stored source. The next start then opens on screen 6 with that card listed. The helpers
 * are static and package-visible, so other classes in this package can call them, and they rely on
 * the static screen and dialog lookups of CheckoutTestSupport.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elnerio.android.lib.cardsupport.ResourceLoader;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/** A returning customer picks a saved card (CVV, doPay), adds another or deletes one. */
@RunWith(RobolectricTestRunner.class)
public class SavedFundSourceTest {

	/**
	 * Assigned again before each test and stopped after it.
	 */
	private PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = CheckoutTestSupport.startServer();
		// Every intent in this class uses the key "KEY", so it is registered before any test
		// starts the checkout.
		server.addApp("KEY");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/** A first checkout: pays with a new VISA card ending 1111 (CVV 123) and waits for the thank-you page. */
	static CheckoutActivity payWithNewCard(Intent intent) {
		// The activity must be started before the card is entered, because the helper only waits
		// for screens that this start brings up.
		CheckoutActivity activity = start(intent);
		payWithNewCard();
		return activity;
	}

	/** From the checkout's start to the thank-you page with that card. */
	static void payWithNewCard() {
		enterNewCard();
		// The click on view 11 on screen 1 is what sends the payment. Screen 4 is reached only
		// after the server has answered.
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
	}

	/** From the checkout's start to screen 1 with that card entered on the form. */
	static void enterNewCard() {
		waitFor(() -> screen() == 2);
		// The EditTexts are assumed to be in the order holder name, number, month, year, CVV,
		// e-mail, so values[i] goes into fields.get(i). A form with another order would get values
		// in the wrong fields, and a form with fewer fields would throw IndexOutOfBoundsException.
		List<EditText> fields = views(screenDialog().getWindow().getDecorView(), EditText.class);
		// 4111111111111111 is detected as VISA and passes the number check, as CardValidatorTest
		// asserts.
		String[] values = {"Jo Payer", "4111111111111111", "12", "39", "123", "jo@example.com"};
		for (int i = 0; i < values.length; i++) {
			fields.get(i).setText(values[i]);
		}
		// View 21 submits the form. The wait for screen 1 confirms the entries were accepted.
		screenDialog().findViewById(21).performClick();
		waitFor(() -> screen() == 1);
	}

	/** The first checkout, ended with Finish and remember me ticked: the card is saved. */
	static void saveCard() {
		// This payment becomes index 0 of server.payments(), and the tests compare their later
		// payments and the udid against it.
		CheckoutActivity activity = payWithNewCard(intent("KEY", 10.0, "USD"));
		screenDialog().findViewById(42).performClick();
		// Waiting for isFinishing makes sure the view 42 click has been handled before a test
		// starts the next checkout.
		waitFor(activity::isFinishing);
	}

	/** The saved card's row on screen 6. */
	static View savedCardRow() {
		// The text "**** 1111 " must match exactly, including its trailing space. Its parent is
		// the row that is clicked; the delete test goes one level higher to reach the delete view.
		return (View) findText(screenDialog(), "**** 1111 ").getParent();
	}

	@Test
	public void paysWithSavedCardAfterItsCvv() {
		saveCard();
		CheckoutActivity activity = start(intent("KEY", 25.0, "USD"));
		// Screen 6 appears instead of the card form only because saveCard left a source for this
		// device.
		waitFor(() -> screen() == 6);
		savedCardRow().performClick();
		waitFor(() -> screen() == 1);
		Dialog pay = screenDialog();
		// With a saved card, screen 1 has a single EditText, the CVV at index 0.
		EditText cvv = views(pay.getWindow().getDecorView(), EditText.class).get(0);

		// too short: the CVV message, nothing sent
		cvv.setText("12");
		pay.findViewById(11).performClick();
		// "12" has two digits, so the expected message is the prefix, the required length 3 and
		// the suffix joined together.
		assertNotNull(findText(latestDialog(), ResourceLoader.getString(R.string.cvv_wrong_prefix) + 3
				+ ResourceLoader.getString(R.string.cvv_wrong_suffix)));
		// The count stays at 1, the saveCard payment, which shows the short CVV was refused before
		// any call to the server.
		assertEquals(1, server.payments().size());
		// Dismissing the message makes latestDialog refer to the next dialog that appears.
		latestDialog().dismiss();

		// not the card's: the server refuses it
		cvv.setText("999");
		pay.findViewById(11).performClick();
		// The server's refusal arrives asynchronously, so the test waits for the dialog that
		// offers another funding source.
		waitFor(() -> findText(latestDialog(), ResourceLoader.getString(R.string.use_different_fs)) != null);
		assertNotNull(findText(latestDialog(), "Wrong CVV"));
		// Answering "no" keeps the same pay dialog open, so the same cvv field and view 11 are
		// used again.
		findText(latestDialog(), ResourceLoader.getString(R.string.no)).performClick();

		cvv.setText("123");
		pay.findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		// Index 0 is the saveCard payment. Equal sourceIds show the saved source was charged and
		// no new one was created.
		PaymentServer.Payment payment = server.payments().get(1);
		assertEquals(server.payments().get(0).sourceId, payment.sourceId);
		assertEquals(25.0, payment.amount, 0);
		Intent result = resultIntent(activity);
		assertEquals(Activity.RESULT_OK, resultCode(activity));
		// The result intent carries the server's payment token as the transaction id and the
		// card's last four digits.
		assertEquals(payment.token, result.getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
		assertEquals("1111", result.getStringExtra(CheckoutActivity.ZOOZ_LAST_FOUR_DIGITS));
		assertEquals("Succeed", result.getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
	}

	@Test
	public void addGoesToTheCardFormOrToThePaymentTypes() {
		saveCard();
		// The test makes two passes over the same saved card, first without PayPal and then with
		// it.
		for (boolean payPal : new boolean[] {false, true}) {
			// "KEY" is registered again on each pass and payPal is set on the returned app. The
			// saved card still brings up screen 6 in both passes.
			server.addApp("KEY").payPal = payPal;
			start(intent("KEY", 10.0, "USD"));
			waitFor(() -> screen() == 6);
			findText(screenDialog(), ResourceLoader.getString(R.string.add_new_payment_method)).performClick();
			waitFor(() -> screen() != 6);
			// The test waits for any change away from screen 6, then expects screen 9 with PayPal
			// and screen 2 without it.
			assertEquals(payPal ? 9 : 2, screen());
			// Resets between passes so the second start begins with a fresh session.
			reset();
		}
	}

	@Test
	public void deletesSavedCardOnlyWhenConfirmed() {
		saveCard();
		CheckoutActivity activity = start(intent("KEY", 10.0, "USD"));
		waitFor(() -> screen() == 6);
		// The row container is the parent of savedCardRow, and the delete view is taken as its
		// last child.
		ViewGroup row = (ViewGroup) savedCardRow().getParent();
		View delete = row.getChildAt(row.getChildCount() - 1);

		delete.performClick();
		// The first click only asks for confirmation with the delete text. Answering "no" must
		// leave the source in place.
		assertNotNull(findText(latestDialog(), ResourceLoader.getString(R.string.delete)));
		findText(latestDialog(), ResourceLoader.getString(R.string.no)).performClick();
		assertEquals(1, server.payments().size());
		// The device's udid is read from the saveCard payment so the server's record can be
		// checked directly.
		String udid = server.payments().get(0).udid;
		assertEquals(1, server.device(udid).sources.size());

		delete.performClick();
		findText(latestDialog(), ResourceLoader.getString(R.string.yes)).performClick();
		// The row's text disappears once the server has confirmed the deletion.
		waitFor(() -> findText(screenDialog(), "**** 1111 ") == null);
		assertTrue(server.device(udid).sources.isEmpty());
		// Deleting does not end the checkout; the activity stays open on screen 6.
		assertFalse(activity.isFinishing());
		assertEquals(6, screen());

		reset();
		start(intent("KEY", 10.0, "USD"));
		// After a reset, a new start goes straight to screen 2 and the session holds no fund
		// sources, which shows the deletion was kept on the server.
		waitFor(() -> screen() == 2);
		assertTrue(CheckoutSession.getInstance().getFundSources().isEmpty());
	}
}
