/*
 * Runs the checkout in subscription mode. subscription() builds the merchant intent with a
 * ZooZSubscription plan and an action of "open", "check" or "cancel", and result() reads the
 * ZooZSubscription back from the result intent. Most tests first open a subscription with a new
 * card, then reset and start again, so the same device (found by the udid from CheckoutSession)
 * already has a source or subscription. The local PaymentServer's Device records are then checked
 * directly. Fields are filled by their hints rather than by position, so a change in form order
 * does not break these tests.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnerio.android.lib.billing.OrderReviewDialog;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.d.pattern.Cell;
import com.elnerio.android.lib.model.ZooZSubscription;
import com.elnerio.android.lib.model.enums.SubscriptionStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentserver.PaymentServer;

/** Subscriptions opened, checked and cancelled as a merchant app asks for them. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	private PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = CheckoutTestSupport.startServer();
		// Every intent built here uses the key "APP".
		server.addApp("APP");
	}

	@After
	public void stop() {
		stopServer(server);
	}

	@Test
	public void opensWithANewCardOnAFirstAndOnAReturningDevice() {
		// first visit: the plan in the header, the card goes with the new user (no key yet)
		CheckoutActivity activity = start(subscription("open", new ZooZSubscription("month", 1, 12, true), 9.99));
		waitFor(() -> screen() == 2);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MONTH, 12);
		// The end date is today plus 12 months: 12 recurrences of a one-month period. It is
		// formatted with "MMM d, yyyy" in the default locale.
		String header = "$9.99 USD per month, ends " + new SimpleDateFormat("MMM d, yyyy").format(end.getTime());
		assertNotNull(findText(screenDialog(), header));
		ZooZSubscription first = payWithNewCard(activity);
		assertNotNull(findText(screenDialog(), "Your subscription is now active."));
		PaymentServer.Device device = server.device(CheckoutSession.getInstance().getUdid(activity));
		// The server keeps each subscription keyed by the id that the result carries.
		PaymentServer.Subscription kept = device.subscriptions.get(first.getSubscriptionId());
		assertEquals(SubscriptionStatus.Valid, first.getSubscriptionStatus());
		assertEquals(kept.displayId, first.getSubscriptionDisplayId());
		// The plan's three numbers are stored as periodUnit, periodNumber and recurring. "month 1
		// 12 9.99" therefore checks all four values at once.
		assertEquals("month 1 12 9.99", kept.periodUnit + " " + kept.periodNumber + " " + kept.recurring + " " + kept.amount);
		// The reset clears the session, but the server's device record stays. The next start
		// therefore opens on screen 6 with the saved card.
		reset();

		// back with its key: another new card, sent encrypted; no end date asked for
		activity = start(subscription("open", new ZooZSubscription("week", 2, 4, false), 4.5));
		waitFor(() -> screen() == 6);
		// A period number of 2 is shown as "every 2 weeks", and there is no end date.
		assertNotNull(findText(screenDialog(), "$4.50 USD every 2 weeks"));
		findText(screenDialog(), "Add new payment method").performClick();
		waitFor(() -> screen() == 2);
		ZooZSubscription second = payWithNewCard(activity);
		// The same Device object that was fetched earlier now holds two subscriptions, so the
		// server updates that record in place.
		assertEquals(2, device.subscriptions.size());
		assertEquals("week", device.subscriptions.get(second.getSubscriptionId()).periodUnit);
	}

	@Test
	public void opensWithASavedCardAfterItsCvv() {
		// Opening the first subscription also saves the card, which is why the next start shows
		// screen 6.
		ZooZSubscription first = payWithNewCard(start(subscription("open", new ZooZSubscription("month", 1, 12, true), 9.99)));
		reset();
		CheckoutActivity activity = start(subscription("open", new ZooZSubscription("year", 1, 3, true), 30.0));
		waitFor(() -> screen() == 6);
		// "12" is one digit short, so the payment stops at the CVV message.
		chooseSavedCard("12");
		assertNotNull(findText(latestDialog(), "The security code must be 3 digits long."));
		// Dismissing the message returns to the pay screen, where the CVV is typed again.
		latestDialog().dismiss();
		type(screenDialog(), "CVV", "123");
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);

		ZooZSubscription second = result(activity);
		PaymentServer.Device device = server.device(CheckoutSession.getInstance().getUdid(activity));
		PaymentServer.Subscription kept = device.subscriptions.get(second.getSubscriptionId());
		// The new subscription uses the same server source as the first one, which shows the saved
		// card was charged.
		assertEquals(device.subscriptions.get(first.getSubscriptionId()).sourceId, kept.sourceId);
		// The currency "USD" comes from subscription() because the amount is not null.
		assertEquals("year 30.0 USD", kept.periodUnit + " " + kept.amount + " " + kept.currency);
		assertEquals(SubscriptionStatus.Valid, second.getSubscriptionStatus());
	}

	@Test
	public void aDeviceWithAPatternConfirmsTheSubscriptionWithIt() {
		CheckoutActivity activity = start(subscription("open", new ZooZSubscription("month", 1, 12, true), 9.99));
		payWithNewCard(activity);
		// The pin hash is set directly on the server's device record after the first payment, so
		// it applies only from the next start.
		server.device(CheckoutSession.getInstance().getUdid(activity)).pinHash = CryptoUtils.hashSha1("0124");
		reset();
		activity = start(subscription("open", new ZooZSubscription("week", 1, 8, true), 2.0));
		waitFor(() -> screen() == 6);
		// A correct CVV leads to screen 7 rather than screen 4, because the device now has a
		// pinHash.
		chooseSavedCard("123");
		waitFor(() -> screen() == 7);
		((OrderReviewDialog) screenDialog()).onPatternDetected(Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 1)));
		// The pattern is given straight to onPatternDetected. View 71 becomes enabled only after
		// the pattern has been handled, so the test waits before clicking it.
		waitFor(() -> screenDialog().findViewById(71).isEnabled());
		screenDialog().findViewById(71).performClick();
		// With a pattern, the success text appears on screen 5.
		waitFor(() -> screen() == 5);
		assertNotNull(findText(screenDialog(), "Your subscription is now active."));
		assertEquals(SubscriptionStatus.Valid, result(activity).getSubscriptionStatus());
	}

	@Test
	public void aSourceOtherThanACardIsNotSupported() {
		// A carrier-billing SMS number on the app and a SIM operator set on the shadow
		// TelephonyManager make the first screen 9, which lists "Orange" as a payment option.
		server.addApp("APP").carrierBillingSmsNumber = "5555";
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("Orange");
		start(subscription("open", new ZooZSubscription("day", 1, 30, true), 1.0));
		waitFor(() -> screen() == 9);
		View row = (View) findText(screenDialog(), "Orange").getParent();
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// performItemClick with the row's position and id is what fires the ListView's item
		// listener. A plain performClick on the row would not fire it.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
		// The dialog open before the answer is captured, so the wait ends only when a newer dialog
		// appears.
		Dialog pay = latestDialog();
		waitFor(() -> latestDialog() != pay);
		assertNotNull(findText(latestDialog(), "This payment method is not supported for this operation."));
		// No payment is recorded, so the refusal happens in the app before any charge.
		assertTrue(server.payments().isEmpty());
	}

	@Test
	public void checkAnswersTheServersStatusAndEnds() {
		ZooZSubscription opened = payWithNewCard(start(subscription("open", new ZooZSubscription("month", 1, 12, true), 9.99)));
		reset();
		// A null amount leaves out both the amount and the currency.
		CheckoutActivity activity = start(subscription("check", opened, null));
		// A check shows no screens; the activity finishes on its own with the result.
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, resultCode(activity));
		assertEquals(opened.getSubscriptionId(), result(activity).getSubscriptionId());
		assertEquals(SubscriptionStatus.Valid, result(activity).getSubscriptionStatus());

		// a plain checkout next in the same process: no plan is left behind
		PaymentServer.Device device = server.device(CheckoutSession.getInstance().getUdid(activity));
		activity = start(intent("APP", 5.0, "USD"));
		waitFor(() -> screen() == 6);
		// The listing must not show the earlier plan's "per month" text.
		assertFalse(texts(screenDialog()).toString().contains("per month"));
		chooseSavedCard("123");
		waitFor(() -> screen() == 4);
		// A plain payment adds no subscription to the device.
		assertEquals(1, device.subscriptions.size());
		assertNotNull(resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
		reset();

		// The server does not know this id, so the check fails.
		opened.setSubscriptionId("SUB-0");
		activity = start(subscription("check", opened, null));
		waitFor(() -> findText(latestDialog(), "Subscription operation failed: check Unknown subscription") != null);
		// Pressing back on the error dialog finishes the activity. The result is RESULT_CANCELED,
		// and the same error text is set as ZOOZ_ERROR_MSG.
		latestDialog().onBackPressed();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
		assertEquals("Subscription operation failed: check Unknown subscription",
				resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_ERROR_MSG));
		reset();

		// the merchant forgot the id: refused before any call
		activity = start(subscription("check", new ZooZSubscription("month", 1, 12, true), null));
		// There is no wait here: the dialog exists as soon as start returns. This shows the
		// missing id is caught before any server call.
		assertNotNull(findText(latestDialog(), "Missing required parameter: zoozSubscription.subscriptionId"));
		assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
	}

	@Test
	public void cancelEndsTheSubscriptionAndASecondCancelIsRefused() {
		ZooZSubscription opened = payWithNewCard(start(subscription("open", new ZooZSubscription("month", 1, 12, true), 9.99)));
		reset();
		CheckoutActivity activity = start(subscription("cancel", opened, null));
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, resultCode(activity));
		assertEquals(SubscriptionStatus.Canceled, result(activity).getSubscriptionStatus());
		PaymentServer.Device device = server.device(CheckoutSession.getInstance().getUdid(activity));
		// The server's record is marked CANCELED, not only the returned object.
		assertEquals(PaymentServer.CANCELED, device.subscriptions.get(opened.getSubscriptionId()).status);
		reset();

		// The same opened subscription is sent again, and the server refuses it as already
		// canceled.
		activity = start(subscription("cancel", opened, null));
		waitFor(() -> findText(latestDialog(), "Subscription operation failed: cancel Subscription already canceled") != null);
		assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
	}

	/** The merchant's Intent for a subscription action; a null amount leaves the amount and currency out. */
	private static Intent subscription(String action, ZooZSubscription plan, Double amount) {
		// A null amount gives intent a null amount and a null currency, so check and cancel send
		// only the plan and the action.
		return intent("APP", amount, amount == null ? null : "USD").putExtra(CheckoutActivity.ZOOZ_SUBSCRIPTION, plan)
				.putExtra(CheckoutActivity.ZOOZ_SUBSCRIPTION_ACTION, action);
	}

	/** Fills the card form shown, pays, and returns the subscription of the result. */
	private static ZooZSubscription payWithNewCard(Activity activity) {
		waitFor(() -> screen() == 2);
		Dialog form = screenDialog();
		// Hints are matched exactly, so a changed hint text makes type fail with the list of hints
		// it did find.
		String[][] fields = {{"Card holder name", "Jane Doe"}, {"1234 1234 1234 1234", "4111111111111111"}, {"MM", "12"},
				{"YY", "39"}, {"CVV", "123"}, {"Email", "jane@example.com"}};
		for (String[] field : fields) {
			type(form, field[0], field[1]);
		}
		form.findViewById(21).performClick();
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		// Checks RESULT_OK before reading the subscription, because a failed result would not
		// carry one.
		assertEquals(Activity.RESULT_OK, resultCode(activity));
		return result(activity);
	}

	/** Picks the saved card on the list of saved sources and pays with this CVV. */
	private static void chooseSavedCard(String cvv) {
		View row = (View) findText(screenDialog(), "**** 1111 ").getParent();
		// The text's parent is not always the clickable row, so the loop climbs until it finds a
		// clickable view. If no ancestor is clickable, getParent eventually fails the cast or
		// returns null.
		while (!row.isClickable()) {
			row = (View) row.getParent();
		}
		row.performClick();
		waitFor(() -> screen() == 1);
		type(screenDialog(), "CVV", cvv);
		// There is no wait after the pay click; each caller waits for the screen it expects.
		screenDialog().findViewById(11).performClick();
	}

	private static ZooZSubscription result(Activity activity) {
		// getSerializableExtra returns null when the extra is absent, so a failed result gives
		// null here.
		return (ZooZSubscription) resultIntent(activity).getSerializableExtra(CheckoutActivity.ZOOZ_SUBSCRIPTION);
	}

	private static void type(Dialog dialog, String hint, String text) {
		List<String> hints = new ArrayList<String>();
		for (EditText field : views(dialog.getWindow().getDecorView(), EditText.class)) {
			// String.valueOf turns a missing hint into "null", so a field without a hint never
			// matches a real hint text.
			if (hint.equals(String.valueOf(field.getHint()))) {
				field.setText(text);
				return;
			}
			hints.add(String.valueOf(field.getHint()));
		}
		// Reached only when no field matched. The collected hints make the failure readable.
		throw new AssertionError("no field " + hint + " in " + hints);
	}
}
