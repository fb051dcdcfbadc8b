/*
 * Drives the scanner end to end under Robolectric as a host app would. The constructors start an
 * OcrServer, point CustomHttpClient at it through a system property, reset the scanner's
 * singletons and register a back camera. The main constructor then creates the SDK with this
 * object as its callback. A test calls open (or scanScreen) to reach a ScanCardActivity with
 * camera and engine up, showCard to feed it preview frames, and next to launch each screen the
 * scanner asks for. Callbacks are appended to events as strings, and every wait goes through
 * await, which fails after 20 s listing the callbacks seen; stop shuts the server down.
 */
package com.ixrerex.netswipe.sdk;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Parcel;
import android.widget.EditText;

import com.ixrerex.netswipe.sdk.core.INetswipeScannerCallback;
import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.core.NetswipeScanSDK;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.NetswipeCancelType;
import com.ixrerex.netswipe.sdk.remote.http.CustomHttpClient;
import com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ocrserver.OcrServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * A merchant app under Robolectric: it creates the scanner through NetswipeScanSDK against the OCR
 * server stand-in, starts the screens the scanner asks for (their intents parcelled, as Android
 * does), shows the camera a card, and records the callbacks.
 */
class ScannerRun implements INetswipeScannerCallback {

	/** A year of expiry ahead, "YY". */
	static final String YEAR = String.format("%02d", (Year.now().getValue() + 3) % 100);

	/**
	 * Started in the constructor and shut down only by stop.
	 */
	final OcrServer server;
	final Activity merchant;
	/**
	 * Null after the five-argument constructor, so open works only once something has assigned it.
	 */
	NetswipeScanSDK sdk;
	/** The callbacks in order, e.g. "attempt REF", "finish 4111111111111111 12/30 123 REF", "cancel USER". */
	final List<String> events = new ArrayList<String>();
	/** The controller of the last screen started. */
	ActivityController<? extends Activity> screen;
	/** A copy of the card of the last finish, made inside the callback. */
	NetswipeCardInformation card;

	/**
	 * @param acceptedToken the API token the server accepts; the merchant sends "token" (and the secret "secret")
	 */
	ScannerRun(String acceptedToken, String cardNumber, String expiry, int pending, CreditCardType... supported) throws Exception {
		// Builds and fully sets up a bare Activity as the merchant, then runs the server and
		// camera setup. That setup must come before createNetswipeScanner: it nulls the
		// singletons, and doing it afterwards would wipe the scanner just made.
		this(Robolectric.buildActivity(Activity.class).setup().get(), acceptedToken, cardNumber, expiry, pending);
		// The varargs brands become the supported list; with none given the list is empty.
		sdk = NetswipeScanSDK.createNetswipeScanner(merchant, "token", "secret", this, new ArrayList<CreditCardType>(Arrays.asList(supported)));
	}

	/** The server and camera for a merchant activity that creates the scanner itself. */
	ScannerRun(Activity merchant, String acceptedToken, String cardNumber, String expiry, int pending) throws Exception {
		this.merchant = merchant;
		server = new OcrServer(acceptedToken, "secret", cardNumber, expiry, pending);
		// Published before anything is created, so whatever reads CustomHttpClient.SERVER_PROPERTY
		// afterwards sees this run's server url.
		System.setProperty(CustomHttpClient.SERVER_PROPERTY, server.url());
		// the scanner keeps process-wide singletons; a test is a new process
		for (Class<?> c : new Class<?>[] {NetswipeScanSDK.class, LocalBroadcastHelper.class}) {
			// The static field named instance of each class is nulled by reflection. Renaming that
			// field makes every run fail here with NoSuchFieldException.
			java.lang.reflect.Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// The camera that ScanCardActivity holds statically is dropped too, so a run never
		// inherits one opened by an earlier test.
		ScanCardActivity.camera = null;
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registers camera id 0 as back-facing with orientation 90, the camera the scan screen
		// will be given.
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Opens the scanner and brings its scan screen up to a running camera and engine. */
	ScanCardActivity open() {
		sdk.openNetswipeScanner();
		return scanScreen();
	}

	/** Brings the scan screen the scanner started up to a running camera and engine. */
	ScanCardActivity scanScreen() {
		ScanCardActivity scan = next(ScanCardActivity.class);
		// A null holder is passed for the surface. The wait that follows covers the ocrEngine
		// field being set later, while the looper runs.
		scan.surfaceCreated(null);
		await(() -> scan.ocrEngine != null);
		return scan;
	}

	/** Holds a card still in front of the camera until the engine recognizes it. */
	void showCard(ScanCardActivity scan) throws InterruptedException {
		// The buffer is sized as NV21: w*h luma bytes plus half as many chroma bytes. For example,
		// 640x480 gives 307200 + 153600 = 460800.
		int w = scan.previewSize.width, h = scan.previewSize.height;
		byte[] frame = new byte[w * h * 3 / 2];
		// Luma ramps left to right within each row: (i % w) * 255 / w in integer steps runs
		// 0..254, so with w = 640 column 639 gives 162945 / 640 = 254. The chroma half is filled
		// with 128.
		for (int i = 0; i < w * h; i++) frame[i] = (byte) (i % w * 255 / w);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		ShadowCamera camera = Shadows.shadowOf(ScanCardActivity.camera);
		// Sends up to 20 frames 150 ms apart, about 3 s in all, and stops as soon as
		// isInForeground is true. The looper is idled before each frame so work posted since the
		// last one has run.
		for (int n = 0; n < 20 && !scan.isInForeground; n++) {
			Thread.sleep(150);
			ShadowLooper.idleMainLooper();
			// Each delivery gets its own copy, so no frame sees a buffer touched by an earlier
			// delivery.
			camera.invokePreviewCallback(frame.clone());
		}
	}

	/** Waits for the scanner to start the given screen, and starts it. */
	<T extends Activity> T next(Class<T> screen) {
		// A one-element array lets the lambda store the intent it polled.
		Intent[] started = new Intent[1];
		await(() -> (started[0] = Shadows.shadowOf(merchant).getNextStartedActivity()) != null);
		// Any other screen fails the run, with the intent in the message. getNextStartedActivity
		// removes the intent it returns, so each started screen is consumed once.
		if (!started[0].getComponent().getClassName().equals(screen.getName())) {
			throw new AssertionError("started " + started[0]);
		}
		Parcel parcel = Parcel.obtain();
		// Writes the intent to a Parcel and reads it back, as Android does between activities, so
		// extras that cannot be parcelled fail here.
		started[0].writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// setup takes the new screen through create, start, resume and visible before it is
		// returned; screen then points at it.
		ActivityController<T> controller = Robolectric.buildActivity(screen, Intent.CREATOR.createFromParcel(parcel)).setup();
		this.screen = controller;
		return controller.get();
	}

	/** Runs the main looper (its clock too) and lets the network work on until done, for up to 20 s. */
	void await(BooleanSupplier done) {
		// The 20 s limit is wall-clock time, so slow background work counts against it.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; callbacks: " + events);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Each round moves the main looper's clock on 50 ms, so delayed posts fire even though
			// only about 10 ms of real time passes. The real sleep gives background threads, such
			// as those talking to the server, time to answer.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	void awaitEvent(String prefix) {
		// Matches by prefix, e.g. "finish" matches "finish 4111111111111111 12/30 123 REF".
		await(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
	}

	/**
	 * The month is typed as given; the year is always YEAR, three years ahead, so the expiry is in
	 * the future.
	 */
	static void typeExpiryAndCvv(EnterCardDetailsActivity details, String month, String cvv) {
		type((EditText) details.findViewById(CardLayoutBuilder.EXPIRY_MONTH_ID), month);
		type((EditText) details.findViewById(CardLayoutBuilder.EXPIRY_YEAR_ID), YEAR);
		type(details.cvcField.getTextField(), cvv);
	}

	static void type(EditText field, String keys) {
		for (char key : keys.toCharArray()) {
			// Inserts one character at a time at the cursor, so anything watching the field's text
			// sees each keystroke as typing would produce it.
			field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
		}
	}

	void stop() {
		server.stop();
	}

	@Override
	public void netswipeScannerDidCancel(NetswipeCancelType cancelType) {
		events.add("cancel " + cancelType);
	}

	@Override
	public void netswipeScannerDidFinishWithCardInfo(NetswipeCardInformation cardInfo, String scanReference) {
		// The card is parcelled and read back inside the callback, so card holds the values as
		// they were at that moment, separate from the cardInfo object passed in.
		Parcel parcel = Parcel.obtain();
		cardInfo.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		card = NetswipeCardInformation.CREATOR.createFromParcel(parcel);
		// The char arrays become strings field by field and are joined by spaces. ScannerStart
		// relies on this order when it splits an event back into words.
		events.add("finish " + new String(cardInfo.getCardNumber()) + " " + new String(cardInfo.getExpiryDateMonth()) + "/"
				+ new String(cardInfo.getExpiryDateYear()) + " " + new String(cardInfo.getCvvCode()) + " " + scanReference);
	}

	@Override
	public void netswipeScanAttempt(String scanReference) {
		events.add("attempt " + scanReference);
	}

	@Override
	public void platformNotSupported() {
		events.add("platform not supported");
	}
}
