/*
 * Checks what a configuration change keeps. Each test opens the checkout through an
 * ActivityController so rotate can switch between landscape and portrait qualifiers and deliver
 * the new configuration. The tests compare the rebuilt screen with what was there before: typed
 * fields, open dialogs, pattern attempts, the transaction id and the idle timeout. It reuses
 * PatternTest's drawing helpers and SavedFundSourceTest's card helpers, and one app "KEY" whose
 * flags each test turns on.
 */
package com.elnerio.android.lib;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static com.elnerio.android.lib.PatternTest.draw;
import static com.elnerio.android.lib.PatternTest.feedback;
import static com.elnerio.android.lib.SavedFundSourceTest.enterNewCard;
import static com.elnerio.android.lib.SavedFundSourceTest.savedCardRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnerio.android.lib.billing.FooterView;
import com.elnerio.android.lib.billing.SelectPaymentTypeDialog;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.ZooZInvoice;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import paymentserver.PaymentServer;

/** Turning the device: each screen is built again with what it showed, typed and had open. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

	private PaymentServer server;
	private PaymentServer.App app;
	private ActivityController<CheckoutActivity> checkout;
	/**
	 * Starts false, so the first rotate goes to landscape and each later call flips back.
	 */
	private boolean landscape;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		app = server.addApp("KEY");
	}

	@After
	public void tearDown() {
		stopServer(server);
	}

	private void open(Intent intent) {
		// Keeps the controller so later steps can send configuration changes or pause and destroy
		// the activity.
		checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup();
	}

	/** Turns the device: the activity is told of the new configuration, as its manifest entry asks. */
	private void rotate() {
		landscape = !landscape;
		// Changes the qualifiers and passes the resulting configuration to the activity, instead
		// of recreating it.
		RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
		checkout.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		waitFor(() -> true);
	}

	private static List<EditText> fields() {
		// Lists the EditTexts of the current screen in view order. typed copies their texts, so
		// lists from before and after a rotation can be compared one to one.
		return views(screenDialog().getWindow().getDecorView(), EditText.class);
	}

	private static List<String> typed() {
		List<String> values = new ArrayList<String>();
		for (EditText field : fields()) {
			values.add(field.getText().toString());
		}
		return values;
	}

	/** Chooses the payment type that leads to this screen on screen 9. */
	private static void choose(int form) {
		ListView types = ((SelectPaymentTypeDialog) screenDialog()).getTypesList();
		for (int i = 0; i < types.getCount(); i++) {
			// The type list's item ids are screen numbers, so the row whose id equals form leads
			// to that screen.
			if (types.getItemIdAtPosition(i) == form) {
				shadowOf(types).performItemClick(i);
			}
		}
		waitFor(() -> screen() == form);
	}

	@Test
	public void formsKeepWhatWasTypedAndTheErrorShown() {
		// Turns every optional type on so that forms 12, 17, 16 and 10 appear on screen 9 along
		// with 2.
		app.qiwi = app.dwolla = app.elv = app.klarna = true;
		Intent intent = intent("KEY", 10.5, "EUR");
		ZooZInvoice invoice = new ZooZInvoice();
		invoice.addItem("Book", 10.5, 1, "b1", "paperback");
		open(intent.putExtra(CheckoutActivity.ZOOZ_INVOICE, invoice));
		waitFor(() -> screen() == 9);
		// Each pass starts and ends on screen 9, because back from the form returns there.
		for (int form : new int[] {2, 12, 17, 16, 10}) {
			choose(form);
			List<EditText> empty = new ArrayList<EditText>();
			for (EditText field : fields()) {
				if (field.length() == 0) {
					empty.add(field);
				}
			}
			// With empty fields e1, e2, e3, this fills e1 with "x0" and e2 with "x1" and leaves e3
			// empty.
			for (int i = 0; i < empty.size() - 1; i++) { // the last empty one stays empty: Next shows an error
				empty.get(i).setText("x" + i);
			}
			List<String> values = typed();
			Dialog before = screenDialog();
			// The Klarna form's state is a chosen gender and a ticked consent box. The rebuilt
			// screen must show both again.
			if (form == 10) { // Klarna: the gender and the consent
				findText(before, "Male").performClick();
				views(before.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
			} else {
				findText(before, "Next").performClick();
			}
			// The latest dialog's texts are taken before turning. For the forms that is the error
			// shown by Next, which must come back after the turn.
			List<String> shown = texts(latestDialog());
			rotate();
			// The screen must be a new dialog, on the same screen number, with the same field
			// texts.
			assertNotSame(before, screenDialog());
			assertEquals(form, screen());
			assertEquals(values, typed());
			assertEquals(shown, texts(latestDialog()));
			if (form == 10) {
				assertTrue(((CompoundButton) findText(screenDialog(), "Male")).isChecked());
				assertTrue(views(screenDialog().getWindow().getDecorView(), CheckBox.class).get(0).isChecked());
			} else {
				// The error dialog is closed before back, so back reaches the form.
				latestDialog().dismiss();
			}
			screenDialog().onBackPressed();
			waitFor(() -> screen() == 9);
		}
	}

	/** A first checkout with a new VISA card, up to screen 1. */
	private void newCard() {
		open(intent("KEY", 10.0, "USD"));
		enterNewCard();
	}

	/** Pays on screen 1, then creates the pattern 0-1-2-5 from the thank-you page. */
	private void payAndDrawPattern() {
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		screenDialog().findViewById(41).performClick();
		waitFor(() -> screen() == 3);
		draw(screenDialog(), 30, 0, 1, 2, 5);
		feedback(ResourceLoader.getString(R.string.redraw_pattern_title));
		draw(screenDialog(), 30, 0, 1, 2, 5);
		waitFor(() -> screenDialog().findViewById(32).isEnabled());
	}

	@Test
	public void newCustomerKeepsTheRefusedPaymentsQuestionAndTheSavedPattern() {
		newCard();
		// With only MasterCard accepted, the server refuses the VISA card and the checkout asks
		// whether to use a different source. That question must survive a turn.
		app.cardTypes = "MasterCard";
		screenDialog().findViewById(11).performClick();
		String question = ResourceLoader.getString(R.string.use_different_fs);
		waitFor(() -> findText(latestDialog(), question) != null);
		rotate();
		assertEquals(1, screen());
		assertNotNull(findText(latestDialog(), question));
		findText(latestDialog(), ResourceLoader.getString(R.string.no)).performClick();

		app.cardTypes = "VISA";
		payAndDrawPattern();
		// The view with id 31 opens the pattern help. After it closes, a turn still keeps Finish
		// on, and the pad refuses a new drawing of the saved pattern.
		screenDialog().findViewById(31).performClick();
		rotate();
		assertNotNull(findText(latestDialog(), ResourceLoader.getString(R.string.pattern_create_help_title)));
		latestDialog().dismiss();
		rotate();
		assertTrue(screenDialog().findViewById(32).isEnabled());
		assertFalse("the saved pattern stays locked", draw(screenDialog(), 30, 0, 1, 2, 5));
	}

	@Test
	public void returningCustomerKeepsTheDeleteQuestionTheCvvAndThePatternAttempts() {
		newCard();
		payAndDrawPattern();
		screenDialog().findViewById(32).performClick();
		waitFor(() -> screen() == -1);
		open(intent("KEY", 7.0, "EUR"));
		waitFor(() -> screen() == 6);
		rotate();
		View row = savedCardRow();
		ViewGroup rowAndDelete = (ViewGroup) row.getParent();
		// The last child of the saved card's row is clicked, and the delete question it opens must
		// still be showing after a turn.
		rowAndDelete.getChildAt(rowAndDelete.getChildCount() - 1).performClick();
		rotate();
		assertNotNull(findText(latestDialog(), ResourceLoader.getString(R.string.delete)));
		findText(latestDialog(), ResourceLoader.getString(R.string.no)).performClick();

		savedCardRow().performClick();
		waitFor(() -> screen() == 1);
		fields().get(0).setText("123");
		// The view with id 12 opens the CVV help. The turn keeps both the help and the typed CVV.
		screenDialog().findViewById(12).performClick();
		rotate();
		assertNotNull(findText(latestDialog(), ResourceLoader.getString(R.string.cvv_help_title)));
		latestDialog().dismiss();
		assertEquals("123", fields().get(0).getText().toString());
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 7);

		// One wrong drawing before a turn, one after it and two more make four. So the fifth,
		// after another turn, blocks only if the count survived the turns.
		draw(screenDialog(), 74, 8, 7, 6, 3);
		feedback(ResourceLoader.getString(R.string.incorrect_pattern_text));
		rotate();
		assertTrue("the pad takes a new drawing", draw(screenDialog(), 74, 8, 7, 6, 3));
		feedback(ResourceLoader.getString(R.string.incorrect_pattern_text));
		for (int i = 0; i < 2; i++) {
			draw(screenDialog(), 74, 8, 7, 6, 3);
			feedback(ResourceLoader.getString(R.string.incorrect_pattern_text));
		}
		rotate();
		draw(screenDialog(), 74, 8, 7, 6, 3); // the fifth
		// Waits for the fifth drawing's server call to end before turning, so the rebuilt screen
		// shows the blocked state.
		waitFor(() -> !CheckoutSession.getInstance().getBoolean("IS_SERVER_CALL"));
		rotate();
		assertNotNull(findText(screenDialog(), ResourceLoader.getString(R.string.pattern_blocked_text)));
		screenDialog().findViewById(72).performClick();
		waitFor(() -> screen() == 2);
	}

	@Test
	public void forcedPortraitKeepsTheScreenAsItIs() {
		open(intent("KEY", 10.0, "USD").putExtra(CheckoutActivity.ZOOZ_FORCE_PORTRAIT_ORIENTATION, true));
		waitFor(() -> screen() == 2);
		Dialog form = screenDialog();
		rotate();
		// With forced portrait, a turn keeps the same dialog instance and the portrait request.
		assertSame(form, screenDialog());
		assertTrue(CheckoutSession.getInstance().getBoolean("IS_PORTRAIT"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, checkout.get().getRequestedOrientation());
	}

	@Test
	public void idleCheckoutEndsAfterTenMinutesFromTheLastScreenShown() {
		open(intent("KEY", 10.0, "USD"));
		waitFor(() -> screen() == 2);
		// After 18 idle minutes in total the checkout is still open, because the turn rebuilt the
		// screen and the ten minutes count from that rebuild. Two more minutes make 11 and cancel
		// it.
		idle(9);
		rotate();
		idle(9);
		assertFalse(checkout.get().isFinishing());
		idle(2);
		assertTrue(checkout.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, resultCode(checkout.get()));
	}

	@Test
	public void payingEndsTheTimeoutOfThisCheckoutOnly() {
		newCard();
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		// After paying, 11 idle minutes leave the thank-you screen up. A second checkout opened
		// afterwards still times out after 11 minutes.
		idle(11);
		assertEquals(4, screen());
		screenDialog().findViewById(42).performClick();
		waitFor(() -> screen() == -1);

		open(intent("KEY", 10.0, "USD"));
		waitFor(() -> screen() == 6);
		idle(11);
		assertTrue(checkout.get().isFinishing());
	}

	@Test
	public void turningKeepsThePayScreensTransactionId() {
		newCard();
		// Reads the transaction id before the turn. The payment made after the turn is found on
		// the server under that id.
		String trxGuid = CheckoutSession.getInstance().getString("TRX_GUID");
		rotate();
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		assertNotNull(server.payment(trxGuid));
	}

	@Test
	public void activityClosedWhileTheTurnedScreenIsRebuiltIsDestroyed() {
		open(intent("KEY", 10.0, "USD"));
		waitFor(() -> screen() == 2);
		RuntimeEnvironment.setQualifiers("+land");
		// Delivers the configuration change without waiting, so the rebuild may still be pending
		// when the activity is closed.
		checkout.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		List<Activity> destroyed = new ArrayList<Activity>();
		Class<?> callbacks = Application.ActivityLifecycleCallbacks.class;
		// A dynamic proxy implements the lifecycle callbacks and records only onActivityDestroyed.
		// It returns null, which fits those callbacks' void methods.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
				Proxy.newProxyInstance(callbacks.getClassLoader(), new Class<?>[] {callbacks}, (proxy, method, args) -> {
					if (method.getName().equals("onActivityDestroyed")) {
						destroyed.add((Activity) args[0]);
					}
					return null;
				}));
		checkout.pause().stop().destroy();
		// Pausing, stopping and destroying the activity must report exactly one destroyed
		// activity.
		assertEquals(1, destroyed.size());
	}

	@Test
	public void payingEndsTheTimeoutOfEveryScreenShownBefore() {
		newCard();
		// The footer's first image is clicked and its dialog is closed with Close. The pay click
		// then gets the different-source question, and 11 idle minutes do not end the checkout.
		ImageView logo = views(views(screenDialog().getWindow().getDecorView(), FooterView.class).get(0),
				ImageView.class).get(0);
		logo.performClick();
		findText(latestDialog(), "Close").performClick();
		app.cardTypes = "MasterCard";
		screenDialog().findViewById(11).performClick();
		waitFor(() -> findText(latestDialog(), ResourceLoader.getString(R.string.use_different_fs)) != null);
		idle(11);
		assertFalse(checkout.get().isFinishing());
	}

	private static void idle(int minutes) {
		// Moves the main looper's clock forward by the given minutes, running the tasks that fall
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}
}
