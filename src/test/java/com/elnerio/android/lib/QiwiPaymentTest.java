/*
 * Tests the Qiwi payment type. Screen 9 leads to the form on screen 12, where phone and e-mail are
 * checked, then to the pay screen (1), then to screen 13, a WebView showing the wallet page the
 * local server serves. click plays the payer's part: it asks the server for the page's pay, later
 * or cancel link and feeds the redirect to the checkout's WebViewClient. The tests check that a
 * paid bill succeeds and saves the wallet, that a bill left for later or cancelled ends as
 * Pending, and the form's validation messages.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elnerio.android.lib.billing.SelectPaymentTypeDialog;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/** Qiwi: the form (screen 12), then the wallet's page (13) that the stand-in server serves. */
@RunWith(RobolectricTestRunner.class)
public class QiwiPaymentTest {

	private PaymentServer server;

	@Before
	public void setUp() throws IOException {
		server = startServer();
		// Turns Qiwi on for this app, so it appears among the payment types.
		server.addApp("KEY").qiwi = true;
	}

	@After
	public void tearDown() {
		stopServer(server);
	}

	/** A checkout of 10.50 RUB with the merchant's phone and e-mail, at the Qiwi form. */
	private CheckoutActivity openForm() {
		Intent intent = intent("KEY", 10.5, "RUB");
		// The phone and e-mail extras prefill the form, so Next can pass without typing.
		intent.putExtra(CheckoutActivity.ZOOZ_USER_PHONE_NUMBER, "9161234567");
		intent.putExtra(CheckoutActivity.ZOOZ_USER_EMAIL, "ivan@example.com");
		CheckoutActivity activity = start(intent);
		waitFor(() -> screen() == 9);
		ListView types = ((SelectPaymentTypeDialog) screenDialog()).getTypesList();
		// Qiwi is picked by list position 1, not by item id.
		shadowOf(types).performItemClick(1);
		waitFor(() -> screen() == 12);
		return activity;
	}

	/** Pays on screen 1; returns the web view of the Qiwi page that opens. */
	private static WebView pay() {
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 13);
		// On screen 13 the wallet page is in the WebView with id 62.
		return (WebView) screenDialog().findViewById(62);
	}

	/** Follows a link of the wallet page loaded in the web view and hands its redirect to the page's client. */
	private static void click(WebView page, String action) throws IOException {
		// The current page URL already has a query string, so the action is appended with &.
		HttpURLConnection link = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&action=" + action)
				.openConnection();
		// Redirects are not followed, so getHeaderField sends the request and returns the server's
		// Location unresolved. The checkout's client must claim that URL, and the looper is then
		// idled so the outcome it posts can run.
		link.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.getHeaderField("Location")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void paysOnTheQiwiPageThenWithTheSavedWallet() throws IOException {
		CheckoutActivity activity = openForm();
		findText(screenDialog(), "Next").performClick();
		waitFor(() -> screen() == 1);
		WebView page = pay();
		// The first payment loads the server's ewallet page for this bill.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.getBaseUrl() + "/mobile/ewallet?id="));
		click(page, "pay");
		waitFor(() -> screen() == 4);
		PaymentServer.Payment paid = server.payments().get(0);
		assertEquals("Succeed", paid.status);
		Intent result = resultIntent(activity);
		assertEquals("Succeed", result.getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		assertEquals(paid.token, result.getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
		findText(screenDialog(), "Finish").performClick();
		waitFor(activity::isFinishing);

		// the saved wallet pays through doPay; the payer leaves the bill to pay later
		CheckoutActivity again = start(intent("KEY", 5.0, "RUB"));
		waitFor(() -> screen() == 6);
		((View) findText(screenDialog(), "9161234567").getParent()).performClick();
		waitFor(() -> screen() == 1);
		click(pay(), "later");
		waitFor(() -> screen() == 4);
		assertEquals("Pending", resultIntent(again).getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		// The second bill uses the same saved wallet source, and leaving it for later keeps it
		// Pending on both sides.
		assertEquals(paid.sourceId, server.payments().get(1).sourceId);
		assertEquals("Pending", server.payments().get(1).status);
	}

	@Test
	public void formChecksPhoneAndEmail() {
		openForm();
		List<EditText> fields = views(screenDialog().getWindow().getDecorView(), EditText.class);
		// The three arrays run together. An empty phone gives the instructions, a badly formed
		// phone gives the invalid-number text, and an e-mail without a dotted domain gives the
		// e-mail error. Each time the form stays on screen 12.
		String[] phones = {"", "916-123-45", "9161234567"};
		String[] emails = {"ivan@example.com", "ivan@example.com", "ivan@mail"};
		int[] errors = {R.string.qiwi_instructions, R.string.invalid_phone_number, R.string.email_invalid};
		for (int i = 0; i < errors.length; i++) {
			fields.get(0).setText(phones[i]);
			fields.get(1).setText(emails[i]);
			findText(screenDialog(), "Next").performClick();
			assertTrue(texts(latestDialog()).contains(ResourceLoader.getString(errors[i])));
			assertEquals(12, screen());
		}
		// A mixed-case e-mail is accepted, and the keyboard's Done action acts like Next.
		fields.get(1).setText("Ivan@Example.com");
		fields.get(1).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> screen() == 1);
		assertTrue(texts(screenDialog()).contains("9161234567"));
	}

	@Test
	public void failedPaymentShowsTheQiwiErrorAndCloseLeavesItPending() throws IOException {
		CheckoutActivity activity = openForm();
		findText(screenDialog(), "Next").performClick();
		waitFor(() -> screen() == 1);
		// A cancelled bill shows the Qiwi error and stays on screen 13. Close then ends on screen
		// 4 with a Pending status and the pending thank-you text.
		click(pay(), "cancel");
		assertTrue(texts(latestDialog()).contains("Error with Qiwi. Please try again."));
		assertEquals(13, screen());
		findText(screenDialog(), "Close").performClick();
		waitFor(() -> screen() == 4);
		assertEquals("Pending", resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		assertTrue(texts(screenDialog()).contains(ResourceLoader.getString(R.string.thank_you_pending)));
	}
}
