/*
 * Drives the checkout's security-pattern screens under Robolectric against a PaymentServer started
 * fresh for each test with one app registered under "KEY". The static helpers are also imported by
 * RotationTest: draw sends a finger gesture to a pattern pad, feedback waits out a passing
 * message, createPattern builds a pattern from the thank-you page, and patternScreen brings a
 * returning customer to screen 7. The tests check the drawing rules, the SHA-1 hash the server
 * keeps, recovery from a failed save, the required-pattern option, and paying with the pattern,
 * including the block after five wrong drawings.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static com.elnerio.android.lib.SavedFundSourceTest.payWithNewCard;
import static com.elnerio.android.lib.SavedFundSourceTest.savedCardRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import paymentserver.PaymentServer;

/** Creating the security pattern on screen 3 and confirming a saved-card payment with it on screen 7. */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {

	private PaymentServer server;

	@Before
	public void startServer() throws Exception {
		// Every intent in these tests carries "KEY", so the app must be registered before any
		// checkout starts.
		server = CheckoutTestSupport.startServer();
		server.addApp("KEY");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	/** Draws through the cells (0 to 8, row by row) of the pattern view with this id, as a finger does; true if the view took it. */
	static boolean draw(Dialog dialog, int viewId, int... cells) {
		// The pad must already be laid out, because every point is computed from its width.
		View view = dialog.findViewById(viewId);
		// Each cell is a third of the pad. With width 300, cell 5 is column 5 % 3 = 2 and row 5 /
		// 3 = 1, so it is touched at (250, 150).
		float cell = view.getWidth() / 3f;
		long now = SystemClock.uptimeMillis();
		boolean taken = true;
		// The loop runs one more time than there are cells. For 0,1,2 it sends DOWN at 0, MOVE at
		// 1, MOVE at 2, then UP at 2, because Math.min keeps the last index. At least one cell is
		// needed, since none gives the index -1.
		for (int i = 0; i <= cells.length; i++) {
			int c = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// The &= makes the result false if the pad refuses any single event, not just the last
			// one.
			taken &= view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (c % 3 + .5f) * cell, (c / 3 + .5f) * cell, 0));
		}
		return taken;
	}

	/** Waits until the given text shows, then until it has gone (the feedback's two seconds). */
	static void feedback(String text) {
		// The helper returns only after the message has shown and then gone, so the caller's next
		// drawing reaches a pad that has left its feedback state.
		waitFor(() -> texts(screenDialog()).contains(text));
		waitFor(() -> !texts(screenDialog()).contains(text));
	}

	/** From the thank-you page: enhance security, draw the pattern twice, Finish. */
	static void createPattern(int... cells) {
		// Precondition: the thank-you screen (4) of a paid checkout is showing.
		screenDialog().findViewById(41).performClick();
		waitFor(() -> screen() == 3);
		Dialog dialog = screenDialog();
		draw(dialog, 30, cells);
		feedback(ResourceLoader.getString(R.string.redraw_pattern_title));
		draw(dialog, 30, cells);
		// Finish turns on only after the second matching drawing, so waiting here covers the save.
		waitFor(() -> dialog.findViewById(32).isEnabled());
		dialog.findViewById(32).performClick();
		waitFor(() -> screen() == -1);
	}

	/** A returning customer with a pattern picks the saved card and gets to screen 7. */
	static Dialog patternScreen() {
		// The amount of 7.0 differs from the first payment's 10.0, so tests can tell the two
		// payments apart. This works only after createPattern has run in the same test, because
		// the server keeps that device's card and pattern.
		start(intent("KEY", 7.0, "EUR"));
		waitFor(() -> screen() == 6);
		savedCardRow().performClick();
		waitFor(() -> screen() == 1);
		// The first field on screen 1 takes the card's CVV before the pay click.
		views(screenDialog().getWindow().getDecorView(), EditText.class).get(0).setText("123");
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 7);
		return screenDialog();
	}

	@Test
	public void createsThePatternFromTwoMatchingDrawings() {
		CheckoutActivity activity = payWithNewCard(intent("KEY", 10.0, "USD"));
		screenDialog().findViewById(41).performClick();
		waitFor(() -> screen() == 3);
		Dialog dialog = screenDialog();
		View finish = dialog.findViewById(32);

		// Three cells give the too-short message. The four-cell drawing that follows is kept as
		// the first of the two drawings.
		draw(dialog, 30, 0, 1, 2);
		feedback(ResourceLoader.getString(R.string.pattern_short));
		draw(dialog, 30, 0, 1, 2, 5);
		feedback(ResourceLoader.getString(R.string.redraw_pattern_title));
		// A mismatch shows the incorrect text but keeps the first drawing: the single matching
		// drawing at 114 is enough to turn Finish on.
		draw(dialog, 30, 0, 1, 2, 4);
		feedback(ResourceLoader.getString(R.string.incorrect_pattern_text));
		assertFalse(finish.isEnabled());
		// The first payment's udid finds this device's record on the server. Before a match, no
		// hash is stored there.
		String udid = server.payments().get(0).udid;
		assertNull(server.device(udid).pinHash);

		draw(dialog, 30, 0, 1, 2, 5);
		waitFor(finish::isEnabled);
		assertTrue(texts(dialog).contains(ResourceLoader.getString(R.string.saved_pattern_title)));
		// set raw, checked as SHA-1: the server keeps what both agree on
		assertEquals(CryptoUtils.hashSha1("0125"), server.device(udid).pinHash);
		finish.performClick();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, resultCode(activity));
	}

	@Test
	public void aFailedSaveLetsThePatternBeDrawnAgain() {
		payWithNewCard(intent("KEY", 10.0, "USD"));
		screenDialog().findViewById(41).performClick();
		waitFor(() -> screen() == 3);
		Dialog dialog = screenDialog();
		draw(dialog, 30, 0, 1, 2, 5);
		feedback(ResourceLoader.getString(R.string.redraw_pattern_title));
		// Stopping the server makes the save after the second matching drawing fail.
		server.stop();
		draw(dialog, 30, 0, 1, 2, 5);
		waitFor(() -> findText(latestDialog(), ResourceLoader.getString(R.string.error_default_message)) != null);
		latestDialog().dismiss();
		// Once the error is dismissed, the pad accepts a whole new gesture.
		assertTrue(draw(dialog, 30, 0, 1, 2, 5));
	}

	@Test
	public void requiredPatternKeepsFinishOffAndLeavingWithoutOneForgetsTheCard() {
		Intent intent = intent("KEY", 10.0, "USD").putExtra(CheckoutActivity.ZOOZ_REQUIRE_PATTERN, true);
		// The controller is kept so the test can pause the activity itself. The no-argument
		// payWithNewCard then runs the new-card flow on this already started checkout.
		ActivityController<CheckoutActivity> checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup();
		SavedFundSourceTest.payWithNewCard();
		Dialog thanks = screenDialog();
		// With a pattern required, the view with id 42 on the thank-you page stays disabled.
		assertFalse("remember me ticked", thanks.findViewById(42).isEnabled());
		thanks.findViewById(41).performClick();
		waitFor(() -> screen() == 3);
		String udid = server.payments().get(0).udid;
		// The card is saved before any pattern exists. Pausing on screen 3 without one finishes
		// the checkout and removes that card from the server.
		assertEquals(1, server.device(udid).sources.size());

		checkout.pause();
		assertTrue(checkout.get().isFinishing());
		assertTrue(server.device(udid).sources.isEmpty());
	}

	@Test
	public void rightPatternEnablesPayAndPaysWithIt() {
		payWithNewCard(intent("KEY", 10.0, "USD"));
		createPattern(0, 1, 2, 5);
		Dialog check = patternScreen();
		View pay = check.findViewById(71);
		assertFalse(pay.isEnabled());

		// On screen 7 the pad has id 74 and Pay has id 71. Pay stays off after a too-short drawing
		// and after a wrong one.
		draw(check, 74, 0, 3);
		feedback(ResourceLoader.getString(R.string.pattern_short));
		draw(check, 74, 0, 3, 6, 7);
		feedback(ResourceLoader.getString(R.string.incorrect_pattern_text));
		assertFalse(pay.isEnabled());
		draw(check, 74, 0, 1, 2, 5);
		waitFor(pay::isEnabled);
		assertTrue(texts(check).contains(ResourceLoader.getString(R.string.pattern_check_confirm_text)));

		pay.performClick();
		waitFor(() -> screen() == 5);
		// The second payment reuses the first payment's source, with the new amount. The
		// transaction id handed back to the merchant is that payment's token.
		PaymentServer.Payment payment = server.payments().get(1);
		assertEquals(server.payments().get(0).sourceId, payment.sourceId);
		assertEquals(7.0, payment.amount, 0);
		assertEquals(payment.token, resultIntent(CheckoutFlow.getInstance().getActivity()).getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
	}

	@Test
	public void fiveWrongPatternsBlockAndRetryForgetsTheCustomer() {
		payWithNewCard(intent("KEY", 10.0, "USD"));
		createPattern(0, 1, 2, 5);
		Dialog check = patternScreen();
		// Four wrong drawings each show the incorrect text. The fifth shows the blocked text
		// instead, and the card stays saved until the view with id 72 is clicked.
		for (int i = 0; i < 4; i++) {
			draw(check, 74, 8, 7, 6, 3);
			feedback(ResourceLoader.getString(R.string.incorrect_pattern_text));
		}
		draw(check, 74, 8, 7, 6, 3);
		waitFor(() -> findText(check, ResourceLoader.getString(R.string.pattern_blocked_text)) != null);
		String udid = server.payments().get(0).udid;
		assertEquals(1, server.device(udid).sources.size());

		check.findViewById(72).performClick();
		waitFor(() -> screen() == 2);
		// That click clears the pattern hash and the saved sources and makes no payment, so the
		// server still holds only the first one.
		assertNull(server.device(udid).pinHash);
		assertTrue(server.device(udid).sources.isEmpty());
		assertEquals(1, server.payments().size());
	}
}
