/*
 * Tests the Klarna invoice flow. A checkout carrying a ZooZInvoice picks Klarna, fills the form on
 * screen 10 (fields found by their hints) and pays on screen 1. setUp enables Klarna for KEY and
 * replaces the JVM-wide ProxySelector so outside image requests go to the local server; tearDown
 * must put the old selector back so it does not leak into other tests. Results are checked in the
 * server's records (payment, source fields, user) and in the result Intent. A second checkout
 * shows the remembered device reusing its key.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerio.android.lib.billing.SelectPaymentTypeDialog;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.ZooZInvoice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/** Klarna invoice: the form (screen 10), then the pay screen (1). */
@RunWith(RobolectricTestRunner.class)
public class KlarnaInvoiceTest {

	private PaymentServer server;
	/**
	 * Kept so a test can set Klarna settings such as eid and country before starting the checkout.
	 */
	private PaymentServer.App app;
	/**
	 * The selector in force before setUp, restored in tearDown.
	 */
	private ProxySelector proxies;

	@Before
	public void setUp() throws IOException {
		server = startServer();
		app = server.addApp("KEY");
		app.klarna = true;
		// the form loads the Klarna logo and badge from Klarna's site: here every outside address goes to
		// the stand-in server, which refuses it, and the images fall back to the art of the library
		proxies = ProxySelector.getDefault();
		int port = URI.create(server.getBaseUrl()).getPort();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
						: new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(proxies);
		stopServer(server);
	}

	/** A checkout with one invoice item and the merchant's first name and e-mail. */
	private static Intent invoiceIntent(double amount) {
		Intent intent = intent("KEY", amount, "EUR");
		ZooZInvoice invoice = new ZooZInvoice();
		// The single item costs the full amount with quantity 1, so item total and checkout amount
		// agree.
		invoice.addItem("Book", amount, 1, "B-1", "");
		intent.putExtra(CheckoutActivity.ZOOZ_INVOICE, invoice);
		// First name and e-mail prefill the form; fillAddress supplies the rest.
		intent.putExtra(CheckoutActivity.ZOOZ_USER_FIRST_NAME, "Anna");
		intent.putExtra(CheckoutActivity.ZOOZ_USER_EMAIL, "anna@example.com");
		return intent;
	}

	/** Chooses Klarna, listed first, on the payment types (screen 9). */
	private static void chooseKlarna() {
		waitFor(() -> screen() == 9);
		ListView types = ((SelectPaymentTypeDialog) screenDialog()).getTypesList();
		// Klarna is row 0; there is no wait for screen 10 here, because needsAnInvoiceWithItems
		// expects to stay on 9.
		shadowOf(types).performItemClick(0);
	}

	/**
	 * Looks the field up by hint on every call, so it always searches the current dialog; no match
	 * throws an AssertionError naming the hint.
	 */
	private static EditText field(String hint) {
		for (EditText field : views(screenDialog().getWindow().getDecorView(), EditText.class)) {
			if (hint.contentEquals(field.getHint())) {
				return field;
			}
		}
		throw new AssertionError("no field " + hint);
	}

	/** Fills the address fields the merchant left empty. */
	private static void fillAddress() {
		// Only fields the Intent leaves empty; First name and Email keep their prefilled values.
		String[][] values = {{"Last name", "Meier"}, {"Street", "Hauptstr."}, {"House number", "5"}, {"City", "Berlin"},
				{"ZIP code", "10115"}, {"Phone", "301234567"}};
		for (String[] value : values) {
			field(value[0]).setText(value[1]);
		}
	}

	/** Taps the birth-date field and picks the date in the picker it opens. */
	private static void pickBirthDate(int year, int month, int day) {
		field("Date of birth").performClick();
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		// The month argument is zero-based, so month 4 shows as 05 in the field's day-month-year
		// digits.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The field is filled after the positive button, hence the wait for non-empty text.
		waitFor(() -> field("Date of birth").length() > 0);
	}

	private static void next() {
		findText(screenDialog(), "Next").performClick();
	}

	/** Pays on screen 1 and waits for the thank-you screen. */
	private static void pay() {
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
	}

	@Test
	public void paysByInvoiceThenAgainWithTheDevicesKey() {
		CheckoutActivity activity = start(invoiceIntent(12.5));
		chooseKlarna();
		waitFor(() -> screen() == 10);
		assertEquals("Anna", field("First name").getText().toString());
		assertEquals("anna@example.com", field("Email").getText().toString());
		fillAddress();
		pickBirthDate(1980, 4, 17);
		assertEquals("17051980", field("Date of birth").getText().toString());
		findText(screenDialog(), "Female").performClick();
		// The first check box is the consent box that the form requires last.
		views(screenDialog().getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
		next();
		pay();
		PaymentServer.Payment paid = server.payments().get(0);
		assertEquals("Klarna", paid.type);
		assertEquals(12.5, paid.amount, 0);
		assertEquals("Succeed", paid.status);
		PaymentServer.Device device = server.device(paid.udid);
		// klarnaPno on the saved source holds the birth-date digits exactly as the field showed
		// them.
		assertEquals("17051980", device.sources.get(paid.sourceId).fields.get("klarnaPno"));
		assertEquals("Meier", device.user.get("lastName"));
		Intent result = resultIntent(activity);
		assertEquals("Klarna", result.getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));
		assertEquals("Succeed", result.getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		findText(screenDialog(), "Finish").performClick();
		waitFor(activity::isFinishing);

		// the device now has a key: a new invoice goes through the secured command, which keeps that key
		String key = device.key;
		start(invoiceIntent(7));
		waitFor(() -> screen() == 6);
		findText(screenDialog(), "Add new payment method").performClick();
		chooseKlarna();
		waitFor(() -> screen() == 10);
		// Last name comes back prefilled from the user record stored by the first checkout.
		assertEquals("Meier", field("Last name").getText().toString());
		fillAddress();
		pickBirthDate(1981, 0, 2);
		findText(screenDialog(), "Male").performClick();
		views(screenDialog().getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
		next();
		pay();
		PaymentServer.Payment second = server.payments().get(1);
		assertEquals(7, second.amount, 0);
		assertEquals("Succeed", second.status);
		// Month 0 becomes 01 in the stored digits.
		assertEquals("02011981", device.sources.get(second.sourceId).fields.get("klarnaPno"));
		assertEquals(key, device.key);
	}

	@Test
	public void needsAnInvoiceWithItems() {
		start(intent("KEY", 12.5, "EUR"));
		chooseKlarna();
		// Without ZOOZ_INVOICE, choosing Klarna shows this alert and leaves the app on screen 9.
		assertEquals("Klarna requires an invoice with at least one item.",
				shadowOf((AlertDialog) latestDialog()).getMessage().toString());
		assertEquals(9, screen());
	}

	@Test
	public void formNamesTheFirstMissingFieldThenGenderThenConsent() {
		start(invoiceIntent(12.5));
		chooseKlarna();
		waitFor(() -> screen() == 10);
		// Next on the untouched form names Last name first, since First name and Email are
		// prefilled.
		next();
		String missing = ResourceLoader.getString(R.string.missing_info);
		assertTrue(texts(latestDialog()).contains(missing + "Last name"));
		fillAddress();
		// Clearing the prefilled Email makes it the first missing field.
		field("Email").setText("");
		next();
		assertTrue(texts(latestDialog()).contains(missing + "Email"));
		field("Email").setText("anna@example.com");
		next();
		assertTrue(texts(latestDialog()).contains(missing + "Date of birth"));
		pickBirthDate(1980, 4, 17);
		next();
		// After all fields come gender, then consent, each with its own message. The form stays on
		// 10 and the server records no payment.
		assertTrue(texts(latestDialog()).contains(ResourceLoader.getString(R.string.missing_gender)));
		findText(screenDialog(), "Male").performClick();
		next();
		assertTrue(texts(latestDialog()).contains(ResourceLoader.getString(R.string.klarna_consent)));
		assertEquals(10, screen());
		assertTrue(server.payments().isEmpty());
	}

	/** Taps the link of the text view that starts with this text; returns the page the dialog it opens loads. */
	private static String openLink(String text) {
		TextView link = null;
		for (TextView view : views(screenDialog().getWindow().getDecorView(), TextView.class)) {
			// Keeps the last matching view in tree order, not the first.
			link = view.getText().toString().startsWith(text) ? view : link;
		}
		Spanned spanned = (Spanned) link.getText();
		// Fires the first ClickableSpan directly, as a tap on the link would.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(link);
		Dialog page = latestDialog();
		// The address is read from the first WebView in the dialog the link opened.
		String url = shadowOf(views(page.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
		// the link waits while its page is open
		assertFalse(link.isClickable());
		page.dismiss();
		// The link becomes clickable again after its page is dismissed; the wait allows for that
		// happening later.
		waitFor(link::isClickable);
		return url;
	}

	@Test
	public void termsAndConsentLinksOpenTheirPages() {
		// The eid and country set here feed the terms and consent addresses checked below.
		app.klarnaEid = "4711";
		app.klarnaCountry = "DE";
		start(invoiceIntent(12.5));
		chooseKlarna();
		waitFor(() -> screen() == 10);
		assertEquals("https://online.klarna.com/villkor_de.yaws?eid=4711&charge=0", openLink("Read the invoice terms"));
		assertEquals("https://online.klarna.com/consent_de.yaws", openLink("I agree"));
	}
}
