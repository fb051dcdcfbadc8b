/*
 * Static helpers shared by the checkout tests. startServer and stopServer bracket each test and
 * pass the server's URL through a system property, while intent and start build and launch
 * CheckoutActivity. waitFor drives the main looper, and the rest read the screen number, dialogs,
 * text views and result from the flow singleton and the Robolectric shadows. Within one test, call
 * reset between starts, because the singleton keeps the last checkout.
 */
package com.elnerio.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import paymentserver.PaymentServer;

/** Starts the checkout as a merchant app does, against the stand-in payment server, and reads what it shows. */
public final class CheckoutTestSupport {

	private CheckoutTestSupport() {
	}

	/** Starts the stand-in server and points the checkout at it. */
	public static PaymentServer startServer() throws IOException {
		PaymentServer server = new PaymentServer().start();
		// Set before any start, so the checkout built afterwards uses this server's address;
		// stopServer clears it.
		System.setProperty("checkout.server.url", server.getBaseUrl());
		return server;
	}

	/** Ends the checkout left open, as the program ends one, and stops the server. */
	public static void stopServer(PaymentServer server) {
		// Reset comes first, so the open checkout ends while its server still runs.
		reset();
		server.stop();
		System.clearProperty("checkout.server.url");
	}

	/** The singletons back to a fresh start: what CheckoutFlow.finishCheckout does when a checkout ends. */
	public static void reset() {
		CheckoutFlow.getInstance().finishCheckout();
	}

	/** The merchant's Intent; a null value leaves its extra out. */
	public static Intent intent(String appKey, Double amount, String currency) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class);
		if (appKey != null) {
			intent.putExtra(CheckoutActivity.ZOOZ_APP_KEY, appKey);
		}
		if (amount != null) {
			// The amount always goes in as a double extra; tests that need an int or an old key
			// add it themselves.
			intent.putExtra(CheckoutActivity.ZOOZ_AMOUNT, amount.doubleValue());
		}
		if (currency != null) {
			intent.putExtra(CheckoutActivity.ZOOZ_CURRENCY_CODE, currency);
		}
		return intent;
	}

	public static CheckoutActivity start(Intent intent) {
		// setup takes the activity through create, start, resume and visible, so work begun in
		// onCreate is already queued when this returns.
		return Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
	}

	/** Idles the main looper (AsyncTask results land there) until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass runs what has been posted to the main looper and then checks; the 20 ms
			// sleep gives background threads, such as the server's, time to run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The message names the current screen, to show where the flow stopped.
				throw new AssertionError("timed out waiting; screen " + screen());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The number of the screen shown (CheckoutFlow.showScreen), -1 for none. */
	public static int screen() {
		return CheckoutFlow.getInstance().getCurrentScreen();
	}

	public static Dialog screenDialog() {
		return CheckoutFlow.getInstance().getCurrentDialog();
	}

	/** The dialog shown last (an error, a help page, a confirmation or a screen). */
	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The first text view of the dialog showing exactly this text, or null. */
	public static TextView findText(Dialog dialog, String text) {
		for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
			if (text.equals(view.getText().toString())) {
				return view;
			}
		}
		return null;
	}

	/** The texts (or else hints) of the dialog's visible text views, in layout order. */
	public static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
			// A text view with no text adds its hint instead, so empty fields still appear; hidden
			// views are left out.
			CharSequence text = view.getText().length() > 0 ? view.getText() : view.getHint();
			if (view.isShown() && text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		return texts;
	}

	/** The views of this type in the tree under root, in layout order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first with the parent before its children, so the order is layout order, and the
		// root is included when it matches.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	public static int resultCode(Activity activity) {
		return shadowOf(activity).getResultCode();
	}

	public static Intent resultIntent(Activity activity) {
		return shadowOf(activity).getResultIntent();
	}
}
