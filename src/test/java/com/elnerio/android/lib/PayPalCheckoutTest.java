/*
 * Covers PayPal as a payment type: screen 9 lists the types, picking PayPal starts PayPalActivity
 * for a result with a preapproval key, and its answer decides what the checkout shows next. The
 * server's app has payPal on unless a test turns it off. A test sets PayPalActivity's static
 * approved flag and calls server.approvePreapproval, and both must agree before a payment goes
 * through. The helpers split the flow so each test can change the request, the server or the
 * package manager in between. preapprovalScreen captures the request, answer runs PayPal's screen
 * on it and returns its result, and selected reads the fund source stored in the session.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundSourceStatus;
import com.paypal.android.MEP.PayPalActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import paymentserver.PaymentServer;

/** Payment types (screen 9) → PayPal: the preapproval key, PayPal's screen and its answer. */
@RunWith(RobolectricTestRunner.class)
public class PayPalCheckoutTest {

	/**
	 * The extra on the request that carries the preapproval key. The server approves by this
	 * value, and removing it makes PayPal's screen answer with an error.
	 */
	private static final String PREAPPROVAL_KEY = "com.paypal.android.PREAPPROVAL_KEY";

	private PaymentServer server;
	private PaymentServer.App app;

	@Before
	public void startServer() throws Exception {
		server = CheckoutTestSupport.startServer();
		app = server.addApp("KEY");
		// This flag makes the server accept PayPal for this app. One test clears it after the list
		// is shown to get the init error.
		app.payPal = true;
	}

	@After
	public void stop() {
		// The approved flag is static, so it is reset here or it would carry into the next test.
		PayPalActivity.setApproved(false);
		stopServer(server);
	}

	/** Starts the checkout and picks PayPal (item id 0) on the payment types. */
	private CheckoutActivity startAndPickPayPal(Intent intent) {
		CheckoutActivity activity = start(intent);
		waitFor(() -> screen() == 9);
		pickPayPal();
		return activity;
	}

	private static ListView types() {
		return CheckoutFlow.getInstance().getSelectPaymentTypeDialog().getTypesList();
	}

	private static void pickPayPal() {
		ListView list = types();
		// Every row whose item id is 0 is clicked, and the loop does not stop at the first match.
		// A fresh row view from the adapter stands in as the clicked view.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == 0) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			}
		}
	}

	/** The Intent of PayPal's preapproval screen, once the checkout has started it for a result. */
	private static Intent preapprovalScreen(Activity activity) {
		ShadowActivity checkout = shadowOf(activity);
		// The checkout may start PayPal's screen only after its server call, hence the wait. The
		// get call removes the recorded start, so a later peek returns null. Request code 1 is
		// what the checkout is expected to use.
		waitFor(() -> checkout.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = checkout.getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		return started.intent;
	}

	/** Runs PayPal's screen on the Intent and hands its answer to the checkout, as Android does. */
	private static void answer(Activity activity, Intent request) {
		// setup runs PayPalActivity on the request, which sets its result code and Intent.
		// receiveResult passes these to the checkout the way Android returns a result.
		ShadowActivity payPal = shadowOf(Robolectric.buildActivity(PayPalActivity.class, request).setup().get());
		shadowOf(activity).receiveResult(request, payPal.getResultCode(), payPal.getResultIntent());
		waitFor(() -> true);
	}

	private static FundSource selected() {
		return (FundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
	}

	@Test
	public void notApprovedLeavesThePaymentTypesUsableAndRestartsTheTimeout() {
		CheckoutActivity activity = startAndPickPayPal(intent("KEY", 12.5, "USD"));
		// The types list is disabled while PayPal's screen is open. Eleven idle minutes then pass
		// without the ten-minute timeout ending the checkout.
		assertFalse(types().isEnabled());
		Intent request = preapprovalScreen(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		assertFalse("no timeout while PayPal is open", activity.isFinishing());

		answer(activity, request);
		// A refusal marks the selected source INACTIVE, returns to screen 9 and re-enables the
		// list. The next eleven minutes then end the checkout, so the timeout counts again from
		// the answer.
		assertEquals(FundSourceStatus.INACTIVE, selected().getStatus());
		assertEquals(9, screen());
		assertTrue(types().isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void approvedPreapprovalIsPaidWithPayPal() {
		CheckoutActivity activity = startAndPickPayPal(intent("KEY", 12.5, "USD"));
		Intent request = preapprovalScreen(activity);
		// Approval needs both PayPal's answer and the server's record under the key from the
		// request. The selected source then becomes PENDING and the pay screen (1) opens.
		PayPalActivity.setApproved(true);
		server.approvePreapproval(request.getStringExtra(PREAPPROVAL_KEY), "payer@example.com");
		answer(activity, request);
		assertEquals(FundSourceStatus.PENDING, selected().getStatus());
		assertEquals(1, screen());

		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		assertEquals(Activity.RESULT_OK, resultCode(activity));
		// The merchant gets the type, the status and the server payment's token as the transaction
		// id.
		assertEquals("PayPal", resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));
		assertEquals("Succeed", resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_PAYMENT_STATUS));
		PaymentServer.Payment payment = server.payments().get(0);
		assertEquals("PayPal", payment.type);
		assertEquals(payment.token, resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_TRANSACTION_ID));
	}

	@Test
	public void authorizeOnAReturningDeviceApprovesPayPalOnceThePayerHas() {
		CheckoutActivity firstVisit = startAndPickPayPal(intent("KEY", 12.5, "USD"));
		// The first visit, refused, registers this device. That is why the second checkout reports
		// IS_FIRST_TIME as false.
		answer(firstVisit, preapprovalScreen(firstVisit));
		reset();
		// An authorize checkout has no amount. It pays through nothing, so the server records no
		// payment at the end.
		CheckoutActivity activity = startAndPickPayPal(intent("KEY", null, "USD").putExtra(CheckoutActivity.ZOOZ_IS_AUTHORIZE, true));
		assertFalse(CheckoutSession.getInstance().getBoolean("IS_FIRST_TIME"));
		Intent request = preapprovalScreen(activity);
		PayPalActivity.setApproved(true);
		answer(activity, request);
		assertEquals(1, screen());

		screenDialog().findViewById(11).performClick();
		// PayPal's screen approved, but the server has not yet, so the first pay click shows the
		// server's refusal. The click after the server approves reaches screen 4.
		waitFor(() -> findText(latestDialog(), "PayPal preapproval is not approved") != null);
		server.approvePreapproval(request.getStringExtra(PREAPPROVAL_KEY), "payer@example.com");
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		assertEquals(Activity.RESULT_OK, resultCode(activity));
		assertEquals("PayPal", resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_FUND_SOURCE_TYPE));
		assertTrue(server.payments().isEmpty());
	}

	@Test
	public void aFailedPreapprovalShowsPayPalsMessage() {
		CheckoutActivity activity = startAndPickPayPal(intent("KEY", 12.5, "USD"));
		Intent request = preapprovalScreen(activity);
		// Without the key, PayPal's screen answers with its own error text, which the checkout
		// shows as it is. The source goes INACTIVE and the list becomes usable again.
		request.removeExtra(PREAPPROVAL_KEY);
		answer(activity, request);
		assertNotNull(findText(latestDialog(), "PayPal: No application id or preapproval key"));
		assertEquals(FundSourceStatus.INACTIVE, selected().getStatus());
		assertTrue(types().isEnabled());
	}

	@Test
	public void withoutPayPalsScreenTheCheckoutEndsWithMissingPayPal() {
		Application application = RuntimeEnvironment.getApplication();
		// With checkActivities on, Robolectric refuses to start an activity the package manager
		// cannot resolve. Removing PayPalActivity then makes starting it fail.
		shadowOf(application).checkActivities(true);
		shadowOf(application.getPackageManager()).removeActivity(new ComponentName(application, PayPalActivity.class));
		CheckoutActivity activity = startAndPickPayPal(intent("KEY", 12.5, "USD"));
		String missing = ResourceLoader.getString(R.string.missing_paypal);
		waitFor(() -> findText(latestDialog(), missing) != null);
		// The canceled result and its error message are set while the dialog is still open. Back
		// on the dialog then finishes the checkout.
		assertEquals(Activity.RESULT_CANCELED, resultCode(activity));
		assertEquals(missing, resultIntent(activity).getStringExtra(CheckoutActivity.ZOOZ_ERROR_MSG));

		latestDialog().onBackPressed();
		waitFor(activity::isFinishing);
	}

	@Test
	public void aKeyTheServerRefusesShowsTheInitErrorAndFreesTheList() {
		CheckoutActivity activity = start(intent("KEY", 12.5, "USD"));
		waitFor(() -> screen() == 9);
		// The server refuses PayPal only after the list has loaded. The pick then fails before
		// PayPal's screen is started, and the list is freed again.
		app.payPal = false;
		pickPayPal();
		String initError = ResourceLoader.getString(R.string.paypal_init_error);
		waitFor(() -> findText(latestDialog(), initError) != null);
		assertTrue(types().isEnabled());
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}
}
