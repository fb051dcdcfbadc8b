/*
 * Robolectric tests of how the checkout starts against a PaymentServer. A new device is registered
 * without a key and sees the types its app accepts, while a known device starts with its stored
 * key and sees its saved sources. A refused or lost key is dropped, an unknown app key cancels
 * with the server's error, and the footer logo opens a help page. knownDevice builds the returning
 * state: a key stored on the phone and a saved card on the server.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elnerio.android.lib.billing.FooterView;
import com.elnerio.android.lib.cardsupport.DeviceSignature;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutInitTest {

	/**
	 * Two different key strings; the tests rely only on their differing.
	 */
	private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==", WRONG_KEY = "Dw4NDAsKCQgHBgUEAwIBAA==";

	private PaymentServer server;
	private PaymentServer.App app;

	@Before
	public void startServer() throws Exception {
		server = CheckoutTestSupport.startServer();
		app = server.addApp("APP");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	@Test
	public void firstTimeDeviceIsShownTheTypesItsPointOfSaleAccepts() {
		app.payPal = true;
		app.elv = true;
		CheckoutActivity activity = start(intent("APP", 10.5, "USD"));
		// With extra types enabled, the flow stops at screen 9, whose texts must hold the enabled
		// types and none of the others.
		waitFor(() -> screen() == 9);
		List<String> texts = texts(screenDialog());
		assertTrue(texts.containsAll(java.util.Arrays.asList("Credit Card", "PayPal", "ELV")));
		assertFalse(texts.contains("Dwolla"));
		// the device is registered; its key comes with its first payment
		assertNotNull(server.device(udid(activity)));
		assertNull(storedKey(activity));
		assertTrue(CheckoutSession.getInstance().getBoolean("IS_FIRST_TIME"));
		// reset ends the checkout, so the next start begins from fresh singletons against the same
		// server.
		reset();

		// cards only: straight to the card form
		server.addApp("CARDS");
		start(intent("CARDS", 3.0, "EUR"));
		// An app with no extra types skips the choice and opens screen 2.
		waitFor(() -> screen() == 2);
	}

	@Test
	public void returningDeviceInitsWithItsKeyAndIsShownItsSavedSources() {
		PaymentServer.Device device = knownDevice(KEY);
		// A saved source of a type with no subtype must not keep screen 6 from listing the known
		// card.
		PaymentServer.Source unknown = new PaymentServer.Source(); // a type this version lacks, with no subtype
		unknown.fields.put("fundSourceType", "GiftCard");
		unknown.fields.put("fundSourceId", 8);
		device.sources.put(8, unknown);
		CheckoutActivity activity = start(intent("APP", 10.5, "USD"));
		waitFor(() -> screen() == 6);
		assertTrue(texts(screenDialog()).stream().anyMatch(t -> t.contains("1111")));
		assertFalse(CheckoutSession.getInstance().getBoolean("IS_FIRST_TIME"));
		// A stored key that matches the server's is accepted unchanged.
		assertEquals(KEY, device.key);
	}

	@Test
	public void refusedKeyIsDeletedAndInitializeRunsAgain() throws Exception {
		// the server knows the device under another key: initialize gives it a new one and its sources
		PaymentServer.Device device = knownDevice(WRONG_KEY);
		// The phone holds WRONG_KEY and the server KEY; the mismatch makes init run again and
		// issue a new key that both sides then hold.
		device.key = KEY;
		CheckoutActivity activity = start(intent("APP", 10.5, "USD"));
		waitFor(() -> screen() == 6);
		assertNotEquals(KEY, device.key);
		assertEquals(device.key, storedKey(activity));
		reset();

		// a server that lost the device: its key is dropped and the device starts afresh
		server.stop();
		server = CheckoutTestSupport.startServer();
		server.addApp("APP");
		activity = start(intent("APP", 10.5, "USD"));
		waitFor(() -> screen() == 2);
		assertNull(storedKey(activity));
	}

	@Test
	public void unknownAppKeyShowsTheServersErrorAndCancels() {
		CheckoutActivity activity = start(intent("OTHER", 10.5, "USD"));
		waitFor(() -> findText(latestDialog(), "Unknown app key") != null);
		// Dismissing the error with back is what finishes the activity with the cancel result.
		latestDialog().onBackPressed();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
		assertEquals("Unknown app key",
				resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_RESPONSE_ERROR_MESSAGE));
		assertEquals(PaymentServer.UNKNOWN_APP,
				resultIntent(activity).getIntExtra(CheckoutActivity.ZOOZ_RESPONSE_ERROR_CODE, 0));
	}

	@Test
	public void footerLogoOpensTheHelpPageOfTheServer() {
		app.payPal = true;
		start(intent("APP", 10.5, "USD"));
		waitFor(() -> screen() == 9);
		// The logo is the first ImageView inside the dialog's first FooterView.
		ImageView logo = views(views(screenDialog().getWindow().getDecorView(), FooterView.class).get(0),
				ImageView.class).get(0);
		logo.performClick();
		Dialog help = latestDialog();
		WebView page = views(help.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals(server.getBaseUrl() + "/mobile/about.html", shadowOf(page).getLastLoadedUrl());
		// The logo stays disabled while the help dialog shows, and Close enables it again and
		// leaves screen 9 current.
		assertFalse(logo.isEnabled());

		findText(help, "Close").performClick();
		waitFor(() -> !help.isShowing());
		assertTrue(logo.isEnabled());
		assertEquals(9, screen());
	}

	/** A device the server knows from a first visit, with a saved card, and this key stored on the phone. */
	private PaymentServer.Device knownDevice(String key) {
		CheckoutActivity first = start(intent("APP", 1.0, "USD"));
		// Any screen means the first visit's init is done and the server holds the device.
		waitFor(() -> screen() != -1);
		PaymentServer.Device device = server.device(udid(first));
		reset();
		device.key = key;
		PaymentServer.Source card = new PaymentServer.Source();
		card.id = 7;
		card.type = "CreditCard";
		card.fields.put("fundSourceType", "CreditCard");
		card.fields.put("fundSourceId", 7);
		card.fields.put("subtype", "VISA");
		card.fields.put("lastFourDigits", "1111");
		device.sources.put(7, card);
		// Saving the key under the name storedKey reads makes the next start a returning device.
		DeviceSignature.saveProperty(first, DeviceSignature.keyStoreName, "SYMMETRIC_KEY", key);
		return device;
	}

	private static String udid(Activity activity) {
		return CheckoutSession.getInstance().getUdid(activity);
	}

	private static String storedKey(Activity activity) {
		return DeviceSignature.loadProperty(activity, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
	}
}
