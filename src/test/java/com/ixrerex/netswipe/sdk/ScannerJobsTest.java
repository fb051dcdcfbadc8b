/*
 * Runs NetswipeScanSDK the way a merchant app does. ScannerRun opens ScanCardActivity, shows it a
 * card, and records each callback in run.events as text: "attempt <reference>", "finish <number>
 * <MM>/<YY> <cvv> <reference>", "cancel USER" or "cancel OS". Tests move to
 * EnterCardDetailsActivity through run.next and type into its fields, then compare run.events.
 * Some tests set CustomHttpClient.SERVER_PROPERTY to a local HttpServer to shape what the SDK
 * hears. Every test must assign run, since the @After method stops it without a null check.
 */
package com.ixrerex.netswipe.sdk;

import static com.ixrerex.netswipe.sdk.enums.CreditCardType.MASTER_CARD;
import static com.ixrerex.netswipe.sdk.enums.CreditCardType.VISA;
import static com.ixrerex.netswipe.sdk.ScannerRun.YEAR;
import static com.ixrerex.netswipe.sdk.ScannerRun.type;
import static com.ixrerex.netswipe.sdk.ScannerRun.typeExpiryAndCvv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.ocr.OcrClient;
import com.ixrerex.netswipe.sdk.remote.http.CustomHttpClient;
import com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder;
import com.ixrerex.netswipe.sdk.ui.NetswipeStrings;
import com.ixrerex.ocr.impl.smartEngines.swig.DetectionEngine;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * The card scanner's jobs, run as a merchant app runs them: NetswipeScanSDK, its screens, and the
 * OCR server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {

	/**
	 * Assigned at the start of every test. It holds the SDK, the screens, the event list and the
	 * server used by the assertions.
	 */
	ScannerRun run;

	@After
	public void stopServer() {
		run.stop();
	}

	@Test
	public void scanReadsTheCardAndTheCvvIsTyped() throws Exception {
		// The last arguments are the brands the run accepts; the manual-entry test shows an
		// American Express card refused when only VISA and MASTER_CARD are listed.
		run = new ScannerRun("token", "4111111111111111", "12" + YEAR, 0, VISA, MASTER_CARD);
		run.sdk.allowManualCardDetailInput(true, true);
		ScanCardActivity scan = run.open();
		run.showCard(scan);
		// A details screen follows the scan here, and the scan screen finishes.
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		assertTrue(scan.isFinishing());
		assertEquals("4111 1111 1111 1111", details.cardNumberField.getTextField().getText().toString());
		// The expiry read from the card is shown but cannot be edited.
		assertFalse("the scanned expiry is locked", details.expiryField.getTextField().isEnabled());
		type(details.cvcField.getTextField(), "123");
		assertTrue(details.submitButton.isEnabled());
		details.submitButton.performClick();
		run.awaitEvent("finish");
		// The reference is taken from the first event, which must be the attempt. The finish event
		// must carry the same reference.
		String reference = run.events.get(0).substring("attempt ".length());
		assertEquals(Arrays.asList("attempt " + reference, "finish 4111111111111111 12/" + YEAR + " 123 " + reference), run.events);
	}

	@Test
	public void badCredentialsShowTheAuthenticationErrorAndDoneCancels() throws Exception {
		// A token other than "token" is refused, and that shows the authentication error.
		run = new ScannerRun("other token", "4111111111111111", null, 0, VISA);
		ScanCardActivity scan = run.open();
		run.showCard(scan);
		assertEquals(NetswipeStrings.getString(scan, "error_message_authentication"), errorShown(scan));
		View done = scan.findViewById(CardLayoutBuilder.DONE_BUTTON_ID);
		assertEquals(View.VISIBLE, done.getVisibility());
		// On this error the done button is offered and the rescan button is hidden.
		assertEquals(View.GONE, scan.findViewById(CardLayoutBuilder.RESCAN_BUTTON_ID).getVisibility());
		done.performClick();
		run.awaitEvent("cancel");
		// Only the cancel is recorded; a refused login produces no attempt event.
		assertEquals(Arrays.asList("cancel USER"), run.events);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void backOfficeAnswersPendingThenTheCard() throws Exception {
		run = new ScannerRun("token", "5555555555554444", null, 2, VISA, MASTER_CARD);
		ScanCardActivity scan = run.open();
		run.showCard(scan);
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		// While the back office has not yet given the number, the number field is hidden and the
		// progress text is shown.
		assertEquals(View.GONE, details.cardNumberField.getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(CardLayoutBuilder.PROGRESS_TEXT_ID).getVisibility());
		// The expiry and a four-digit CVV are typed while the number is still pending.
		typeExpiryAndCvv(details, "09", "4321");
		details.submitButton.performClick();
		// After submit, the progress pie stays visible until the card arrives and finish is
		// reported.
		assertEquals(View.VISIBLE, details.progressPieButton.getVisibility());
		run.awaitEvent("finish");
		String reference = run.events.get(0).substring("attempt ".length());
		assertEquals(Arrays.asList("attempt " + reference, "finish 5555555555554444 09/" + YEAR + " 4321 " + reference), run.events);
	}

	@Test
	public void leavingWhileTheBackOfficeIsPolledEndsThePolling() throws Exception {
		run = new ScannerRun("token", "5555555555554444", null, 100, VISA, MASTER_CARD);
		// the stand-in behind a back office that answers the second poll only once the user has left
		AtomicInteger polls = new AtomicInteger();
		CountDownLatch left = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back into the system property.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			// Each request is forwarded to run.server with the same body and Content-Type.
			HttpURLConnection server = (HttpURLConnection) new URL(run.server.url()).openConnection();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0) {
				// setDoOutput makes HttpURLConnection send the body as a POST. Requests without a
				// body go as a plain GET.
				server.setDoOutput(true);
				server.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
				server.getOutputStream().write(body);
			}
			// The real answer is read before any delay, so the held poll already has its reply.
			byte[] answer = server.getInputStream().readAllBytes();
			// Only the second poll is held, for up to five seconds, until left is released.
			if (new String(body).contains("requestReference=") && polls.incrementAndGet() == 2) {
				try {
					left.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			// The answer is passed back with status 200, whatever the upstream status was.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		slow.start();
		// From here the SDK's HTTP client talks to this server instead of the default one.
		System.setProperty(CustomHttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
		ScanCardActivity scan = run.open();
		run.showCard(scan);
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		// The wait ends when the second poll is being held, so the back press happens during an
		// open poll.
		run.await(() -> polls.get() == 2);
		// A back key on the details screen leads to a cancel event.
		details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.awaitEvent("cancel");
		// The held reply is released only after the cancel. The one-second sleep gives any further
		// poll time to arrive, so a count still at 2 shows polling has stopped.
		left.countDown();
		Thread.sleep(1000);
		assertEquals("no poll after the one on its way", 2, polls.get());
		slow.stop(0);
	}

	@Test
	public void aLaterSessionGetsNothingOfAnEarlierBackOfficeAnswer() throws Exception {
		// Runs the whole earlier back-office test on the same run in the same process, then clears
		// its events.
		backOfficeAnswersPendingThenTheCard();
		run.events.clear();
		// the next session in the same process, keyed in
		run.open().findViewById(CardLayoutBuilder.KEY_IN_ITEM_ID).performClick();
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		type(details.cardNumberField.getTextField(), "4111111111111111");
		typeExpiryAndCvv(details, "10", "778");
		details.submitButton.performClick();
		run.awaitEvent("finish");
		// No attempt is recorded, and the finish has an empty reference after its trailing space,
		// so nothing from the earlier back-office answer reaches this session.
		assertEquals(Arrays.asList("finish 4111111111111111 10/" + YEAR + " 778 "), run.events);
	}

	@Test
	public void manualEntryChecksTheTypedCard() throws Exception {
		run = new ScannerRun("token", "4111111111111111", null, 0, VISA, MASTER_CARD);
		ScanCardActivity scan = run.open();
		scan.findViewById(CardLayoutBuilder.KEY_IN_ITEM_ID).performClick();
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		EditText number = details.cardNumberField.getTextField();
		typeExpiryAndCvv(details, "11", "777");
		// type appends, so the field is typed into while empty. This number fails the Luhn check
		// and keeps submit disabled.
		type(number, "4111111111111112");
		assertFalse("Luhn", details.submitButton.isEnabled());
		// Cleared between tries, because type would otherwise add to the old digits.
		number.setText("");
		// A 12-digit VISA number is too short.
		type(number, "411111111117");
		assertFalse("too short", details.submitButton.isEnabled());
		number.setText("");
		// The 16th digit is dropped: American Express stops at 15 digits and is grouped 4-6-5.
		type(number, "3782822463100051");
		assertEquals("an American Express number stops at 15 digits", "3782 822463 10005", number.getText().toString());
		assertTrue(details.submitButton.isEnabled());
		// Submit is enabled, but the brand is refused on submit, which shows the done button.
		details.submitButton.performClick();
		assertEquals("the brand is not among the supported ones", View.VISIBLE, details.findViewById(CardLayoutBuilder.DONE_BUTTON_ID).getVisibility());
		// The manual button returns to entry with the number field empty; typing without clearing
		// gives exactly one number.
		details.findViewById(CardLayoutBuilder.MANUAL_BUTTON_ID).performClick();
		type(number, "4111111111111111");
		assertEquals("4111 1111 1111 1111", number.getText().toString());
		// The expiry and CVV are typed again after the manual button.
		typeExpiryAndCvv(details, "10", "778");
		assertTrue(details.submitButton.isEnabled());
		details.submitButton.performClick();
		run.awaitEvent("finish");
		// Keyed-in entry makes no attempt, and the finish has an empty reference.
		assertEquals(Arrays.asList("finish 4111111111111111 10/" + YEAR + " 778 "), run.events);
	}

	@Test
	@Config(qualifiers = "ar-rEG")
	public void anExpiryIsTakenWhereTheLocaleWritesItsOwnDigits() throws Exception {
		run = new ScannerRun("token", "4111111111111111", null, 0, VISA);
		run.open().findViewById(CardLayoutBuilder.KEY_IN_ITEM_ID).performClick();
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		type(details.cardNumberField.getTextField(), "4111111111111111");
		typeExpiryAndCvv(details, "10", "778");
		assertTrue(details.submitButton.isEnabled());
	}

	@Test
	public void customFieldsAreShownCheckedAndReturned() throws Exception {
		run = new ScannerRun("token", "4111111111111111", null, 0, VISA);
		run.sdk.allowManualCardDetailInput(false, false);
		// zip is a number field of length 5 that must match [0-9]{5}; note is free text.
		run.sdk.addCustomField("zip", "ZIP code", "number", 5, "[0-9]{5}");
		run.sdk.addCustomField("note", "Note", "text");
		ScanCardActivity scan = run.open();
		run.showCard(scan);
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		assertEquals("ZIP code", details.customFieldViews.get(0).getLabel().getText().toString());
		assertEquals("Note", details.customFieldViews.get(1).getLabel().getText().toString());
		EditText zip = details.customFieldViews.get(0).getTextField();
		// "123" does not match the pattern, so submit stays off. Appending "45" gives "12345",
		// which does match.
		type(zip, "123");
		assertFalse(details.submitButton.isEnabled());
		type(zip, "45");
		type(details.customFieldViews.get(1).getTextField(), "back door");
		assertTrue(details.submitButton.isEnabled());
		details.submitButton.performClick();
		run.awaitEvent("finish");
		// With no expiry or CVV the finish reads "/" with both empty, followed by the attempt's
		// reference.
		assertEquals("finish 4111111111111111 /  " + run.events.get(0).substring("attempt ".length()), run.events.get(1));
		// The custom values are returned on the card object, not in the finish text.
		assertEquals("12345", run.card.getCustomField("zip"));
		assertEquals("back door", run.card.getCustomField("note"));
	}

	@Test
	@Config(qualifiers = "w360dp-h416dp-port-ldpi")
	public void aPreviewTallerThanTheScreenKeepsItsShape() throws Exception {
		run = new ScannerRun("token", "4111111111111111", null, 0, VISA);
		ScanCardActivity scan = run.open();
		// 270 px wide, a 4:3 preview is 360 px high: 48 more than the 312 px screen, 24 above and below
		run.await(() -> scan.previewSurface.getLayoutParams().height == 360);
		// Idling the main looper runs the layout pass, so the height and top are measured values
		// rather than only the layout params.
		ShadowLooper.idleMainLooper();
		assertEquals(360, scan.previewSurface.getHeight());
		assertEquals(-24, scan.previewSurface.getTop());
	}

	@Test
	public void aFrameTheEngineFindsNothingInStillGetsTheNextBuffer() throws Exception {
		run = new ScannerRun("token", "4111111111111111", null, 0, VISA);
		ScanCardActivity scan = run.open();
		// an engine whose session did not begin gives no detection result
		Field engine = OcrClient.class.getDeclaredField("cardDetectionEngine");
		engine.setAccessible(true);
		engine.set(scan.ocrEngine, new DetectionEngine());
		ShadowCamera camera = Shadows.shadowOf(ScanCardActivity.camera);
		// Records the count of callback buffers before the frame is sent.
		int buffers = camera.getAddedCallbackBuffers().size();
		Thread.sleep(10);
		// A frame of width × height × 3 / 2 bytes is the size of a 4:2:0 preview frame at
		// previewSize.
		camera.invokePreviewCallback(new byte[scan.previewSize.width * scan.previewSize.height * 3 / 2]);
		// One more buffer means the callback returned its buffer to the camera even though nothing
		// was detected.
		assertEquals(buffers + 1, camera.getAddedCallbackBuffers().size());
	}

	@Test
	public void leavingTheScanScreenCancels() throws Exception {
		run = new ScannerRun("token", "4111111111111111", null, 0, VISA);
		// A back press on the scan screen is reported as a USER cancel.
		run.open().onBackPressed();
		run.awaitEvent("cancel USER");
		ScanCardActivity scan = run.open();
		// Pausing and stopping the screen through its lifecycle, with no back press, is reported
		// as an OS cancel and finishes the screen.
		run.screen.pause().stop();
		run.awaitEvent("cancel OS");
		assertTrue(scan.isFinishing());
		assertEquals(Arrays.asList("cancel USER", "cancel OS"), run.events);
	}

	@Test
	public void closeEndsTheScreens() throws Exception {
		run = new ScannerRun("token", "4111111111111111", null, 0, VISA);
		ScanCardActivity scan = run.open();
		// Closing from the SDK finishes the open scan screen.
		run.sdk.closeNetswipeScanner();
		run.await(scan::isFinishing);
		run.open().findViewById(CardLayoutBuilder.KEY_IN_ITEM_ID).performClick();
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		// Only one details screen was started by the merchant activity.
		assertNull("one details screen", Shadows.shadowOf(run.merchant).getNextStartedActivity());
		run.sdk.closeNetswipeScanner();
		run.await(details::isFinishing);
		// Closing from the SDK records no events, unlike the cancels from the user or the system.
		assertEquals(Arrays.asList(), run.events);
	}

	@Test
	public void aServerFaultShowsTheUnknownError() throws Exception {
		run = new ScannerRun("token", "4111111111111111", null, 0, VISA);
		// The first session is cancelled, so the next open starts a new login against the server
		// set below.
		run.open().onBackPressed();
		run.awaitEvent("cancel");
		// the next session's login meets a server whose redirect fails, an exception without a message
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			// A 302 whose Location cannot be parsed makes the login fail with an exception that
			// has no message.
			exchange.getResponseHeaders().add("Location", "http://\\bad");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		proxy.start();
		System.setProperty(CustomHttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
		ScanCardActivity scan = run.open();
		run.showCard(scan);
		// That failure shows the unknown-error text rather than the authentication one.
		assertEquals(NetswipeStrings.getString(scan, "error_message_unknown"), errorShown(scan));
		proxy.stop(0);
	}

	String errorShown(ScanCardActivity scan) {
		// Waits for the error panel to become visible, then returns the error text it shows.
		run.await(() -> scan.findViewById(CardLayoutBuilder.PANEL_ID).getVisibility() == View.VISIBLE);
		return ((TextView) scan.findViewById(CardLayoutBuilder.ERROR_TEXT_ID)).getText().toString();
	}
}
