/*
 * Runs the checkout's card form on screen 2 with the scanner extras set. ScannerRun opens the scan
 * screen, shows it a card and returns the result into the form. The camera feature is set through
 * the shadow PackageManager, and together with the extra it decides whether view 23 is shown. Once
 * the fields are complete, view 21 and view 11 take the card through to a payment on the local
 * PaymentServer. The run is kept in a field so tearDown can stop it.
 */
package com.ixrerex.netswipe.sdk;

import static com.elnerio.android.lib.CheckoutTestSupport.*;
import static com.ixrerex.netswipe.sdk.ScannerRun.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.billing.CreditCardFormView;
import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentserver.PaymentServer;

/** The checkout's card form with the card scanner on (ZOOZ_IXREREX): its camera button, the scan, and the payment. */
@RunWith(RobolectricTestRunner.class)
public class CardFormScanTest {

	private PaymentServer server;
	/**
	 * Stays null unless a test starts a scan, so tearDown stops it only when it was set.
	 */
	private ScannerRun run;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		server.addApp("CARDS");
	}

	@After
	public void tearDown() {
		stopServer(server);
		if (run != null) {
			run.stop();
		}
	}

	private static Intent scannerIntent() {
		Intent intent = intent("CARDS", 10.0, "USD");
		intent.putExtra(CheckoutActivity.ZOOZ_IXREREX, true);
		// The token "token" matches the one given to ScannerRun, which shows how the extras reach
		// the scanner.
		intent.putExtra(CheckoutActivity.ZOOZ_IXREREX_API_TOKEN, "token");
		intent.putExtra(CheckoutActivity.ZOOZ_IXREREX_API_SECRET, "secret");
		return intent;
	}

	private static void setCamera(boolean camera) {
		// Sets FEATURE_CAMERA on the shadow PackageManager; the form checks this feature before
		// showing view 23.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
	}

	@Test
	public void scannedCardFillsTheFormAndPays() throws Exception {
		setCamera(true);
		CheckoutActivity activity = start(scannerIntent());
		waitFor(() -> screen() == 2);
		List<EditText> fields = views(screenDialog().getWindow().getDecorView(), EditText.class);
		run = new ScannerRun(activity, "token", "4111111111111111", "12" + YEAR, 0);
		// View 23 opens the scan screen, which scanScreen then returns.
		screenDialog().findViewById(23).performClick();
		ScanCardActivity scan = run.scanScreen();
		run.showCard(scan);
		// with no CVV or expiry to type the scanner returns at once; holder name, number, month, year, CVV, e-mail, ID number
		run.await(() -> fields.get(1).length() > 0);
		assertEquals("4111111111111111", fields.get(1).getText().toString());
		assertEquals("12", fields.get(2).getText().toString());
		assertEquals(YEAR, fields.get(3).getText().toString());
		// The scan screen has already finished, so no details step came between the scan and the
		// form.
		assertTrue(scan.isFinishing());
		// The scan does not fill the holder name, CVV, e-mail or ID number fields, so they are
		// typed before view 21.
		fields.get(0).setText("Jane Doe");
		fields.get(4).setText("123");
		fields.get(5).setText("jane@example.com");
		fields.get(6).setText("123456789");
		screenDialog().findViewById(21).performClick();
		waitFor(() -> screen() == 1);
		screenDialog().findViewById(11).performClick();
		waitFor(() -> screen() == 4);
		// The payment made with the scanned number is recorded as "Succeed".
		assertEquals("Succeed", server.payments().get(0).status);
	}

	@Test
	public void aScanWithoutExpiryKeepsTheTypedOne() {
		start(intent("CARDS", 10.0, "USD"));
		waitFor(() -> screen() == 2);
		List<EditText> fields = views(screenDialog().getWindow().getDecorView(), EditText.class);
		// The month and year are typed before the scan so the test can show they survive it.
		fields.get(2).setText("11");
		fields.get(3).setText(YEAR);
		// The card has only a number, no expiry, and its list of card types is empty.
		NetswipeCardInformation card = new NetswipeCardInformation(new ArrayList<CreditCardType>());
		card.setCardNumber(new StringBuilder("4111111111111111"));
		((CreditCardFormView) screenDialog()).netswipeScannerDidFinishWithCardInfo(card, null);
		assertEquals("4111111111111111", fields.get(1).getText().toString());
		assertEquals("11" + YEAR, fields.get(2).getText().toString() + fields.get(3).getText());
	}

	@Test
	public void noCameraButtonWithoutTheExtraOrACamera() {
		setCamera(true);
		start(intent("CARDS", 10.0, "USD"));
		waitFor(() -> screen() == 2);
		// Without the extra there is no view 23, even though a camera is present.
		assertNull(screenDialog().findViewById(23));
		// Reset before the second case so it starts with a fresh session.
		reset();
		setCamera(false);
		start(scannerIntent());
		waitFor(() -> screen() == 2);
		// With the extra but no camera, there is again no view 23.
		assertNull(screenDialog().findViewById(23));
	}
}
