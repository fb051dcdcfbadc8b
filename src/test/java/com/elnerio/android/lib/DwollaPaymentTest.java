/*
 * Drives the Dwolla checkout end to end against a local payment server. Each test starts
 * CheckoutActivity with an invoiced Intent, picks Dwolla from the payment types, fills the payer
 * form and pays, which opens the Dwolla page in a WebView. The helpers must run in order:
 * chooseDwolla, type, pay, then complete or a direct server call. Each one waits for the screen
 * the step before it leads to. The server is started fresh for every test and records payments and
 * devices, so the tests read its state after the flow to check the settled status against the
 * result Intent.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elnerio.android.lib.billing.SelectPaymentTypeDialog;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.ZooZInvoice;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import paymentserver.PaymentServer;

/** Dwolla: the payer form (screen 17), then Dwolla's checkout page (14) settled by the payment's status. */
@RunWith(RobolectricTestRunner.class)
public class DwollaPaymentTest {

	/**
	 * Recreated in setUp and stopped in tearDown for every test, so payments().get(0) is always
	 * this test's first payment.
	 */
	private PaymentServer server;

	@Before
	public void setUp() throws IOException {
		server = startServer();
		// Enables Dwolla for the app keyed KEY, the key every Intent in this class names.
		server.addApp("KEY").dwolla = true;
	}

	@After
	public void tearDown() {
		stopServer(server);
	}

	/** The merchant's Intent: 10.50 USD for an invoiced book, which Dwolla needs. */
	private static Intent checkout() {
		// The amount and the single invoice item both carry 10.5 with quantity 1, so the item
		// total equals the checkout amount.
		Intent intent = intent("KEY", 10.5, "USD");
		ZooZInvoice invoice = new ZooZInvoice();
		invoice.addItem("Book", 10.5, 1, "b1", "paperback");
		intent.putExtra(CheckoutActivity.ZOOZ_INVOICE, invoice);
		return intent;
	}

	/** Chooses Dwolla on screen 9. */
	private static void chooseDwolla() {
		// Waits for screen 9 first, because the cast below needs screenDialog to be the payment
		// types dialog.
		waitFor(() -> screen() == 9);
		ListView types = ((SelectPaymentTypeDialog) screenDialog()).getTypesList();
		// Row 1 is clicked, so the test relies on Dwolla being second in the list.
		shadowOf(types).performItemClick(1);
		waitFor(() -> screen() == 17);
	}

	/** Types into the payer form's fields in order: first and last name, state, city, ZIP, e-mail; null skips one. */
	private static List<EditText> type(String... values) {
		// Fields come in view-tree order, which is the order the values map onto. Fewer values
		// leave the later fields untouched, and a call with no values only returns the list.
		List<EditText> fields = views(screenDialog().getWindow().getDecorView(), EditText.class);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				fields.get(i).setText(values[i]);
			}
		}
		return fields;
	}

	/** Next on the payer form, then Pay on screen 1; returns the checkout id of the Dwolla page that opens. */
	private static String pay() {
		findText(screenDialog(), "Next").performClick();
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 14);
		// The checkout id is the last path segment of the URL the WebView loaded, e.g. a URL
		// ending in /abc gives abc.
		String url = shadowOf((WebView) screenDialog().findViewById(62)).getLastLoadedUrl();
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Dwolla's page redirects to the address the wallet sends the browser to once the payer is done. */
	private void complete(String checkoutId, boolean paid) {
		WebView page = (WebView) screenDialog().findViewById(62);
		// Takes the completion address from the server and hands it to the page's WebViewClient as
		// if the page navigated there; the client must claim the navigation by returning true.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				server.completeEWallet(checkoutId, paid)));
	}

	@Test
	public void paysOnTheDwollaPage() {
		Intent intent = checkout();
		intent.putExtra(CheckoutActivity.ZOOZ_USER_FIRST_NAME, "Ann");
		intent.putExtra(CheckoutActivity.ZOOZ_USER_LAST_NAME, "Lee");
		intent.putExtra(CheckoutActivity.ZOOZ_USER_EMAIL, "ann@example.com");
		CheckoutActivity activity = start(intent);
		chooseDwolla();
		// First name, last name and e-mail come from the Intent, so the two nulls keep the names
		// and only state, city and ZIP are typed.
		type(null, null, "NY", "New York", "10001");
		complete(pay(), true);
		waitFor(() -> screen() == 4);
		// Only one payment was made, so index 0 holds the token and id that the result Intent must
		// echo.
		PaymentServer.Payment payment = server.payments().get(0);
		Intent result = resultIntent(activity);
		assertEquals("Succeed", result.getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		assertEquals("Dwolla", result.getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));
		assertEquals(payment.token, result.getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
		assertEquals(payment.id, result.getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_DISPLAY_ID));
		// The e-mail given in the Intent must reach the server's user record for the paying
		// device.
		assertEquals("ann@example.com", server.device(payment.udid).user.get("email"));
	}

	@Test
	public void payerFormChecksFieldsAndKeepsThemOnRotation() {
		CheckoutActivity activity = start(checkout());
		chooseDwolla();
		// The ZIP is empty and the e-mail has no domain suffix; the first Next reports the
		// user_info message, which comes before the e-mail check.
		type("Ann", "Lee", "NY", "New York", "", "ann@mail");
		findText(screenDialog(), "Next").performClick();
		assertTrue(texts(latestDialog()).contains(ResourceLoader.getString(R.string.user_info)));
		// Filling only the ZIP leaves the malformed e-mail, so the next message is email_invalid.
		type(null, null, null, null, "10001");
		findText(screenDialog(), "Next").performClick();
		assertTrue(texts(latestDialog()).contains(ResourceLoader.getString(R.string.email_invalid)));
		int shown = ShadowDialog.getShownDialogs().size();
		// type() with no values only returns the fields; index 5 is the e-mail.
		EditText email = type().get(5);
		email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// A down and an up of one Enter key must add exactly one dialog to the count taken before
		// them.
		assertEquals("one error for one Enter", shown + 1, ShadowDialog.getShownDialogs().size());
		// Simulates a rotation; the city typed earlier must survive it, and is checked below at
		// index 3.
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		List<EditText> fields = type(null, null, null, null, null, "ann@mail.example");
		assertEquals("New York", fields.get(3).getText().toString());
		findText(screenDialog(), "Next").performClick();
		waitFor(() -> screen() == 1);
	}

	@Test
	public void unpaidGoesBackToThePaymentChoiceUntilPaid() {
		ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class,
				checkout()).setup();
		chooseDwolla();
		type("Ann", "Lee", "NY", "New York", "10001", "ann@example.com");
		// The checkout id returned by pay is dropped, so this payment stays pending on the server.
		pay(); // Close before paying: still pending
		findText(screenDialog(), "Close").performClick();
		waitFor(() -> screen() == 9);

		chooseDwolla();
		// The server marks this checkout unpaid without telling the page, and Back then returns to
		// the types list.
		server.completeEWallet(pay(), false); // cancelled on Dwolla's page, then Back
		screenDialog().onBackPressed();
		waitFor(() -> screen() == 9);

		chooseDwolla();
		server.completeEWallet(pay(), true); // paid, then the payer leaves the activity
		// The server already has this payment as paid; after the pause the test expects screen 4
		// to follow.
		controller.pause();
		waitFor(() -> screen() == 4);
		assertEquals("Succeed", resultIntent(controller.get()).getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		// Three checkouts were opened: the first stays Pending, the second Failed, and the third
		// is the success reported in the result.
		assertEquals("Pending", server.payments().get(0).status);
		assertEquals("Failed", server.payments().get(1).status);
	}
}
