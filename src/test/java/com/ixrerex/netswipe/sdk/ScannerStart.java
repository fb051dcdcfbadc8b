/*
 * Runs a whole scan as a printed walkthrough. A ScannerRun that supports every brand except
 * UNKNOWN is built from the card, optional expiry and pending count read from system properties.
 * It is opened, shown a card and led through the details screen, where what the screen leaves
 * enabled decides what gets typed. After submit, the test waits for the finish callback and prints
 * each recorded event in the form of the callback method it came from.
 */
package com.ixrerex.netswipe.sdk;

import android.view.View;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the card scanner as a merchant app does, against the OCR server stand-in, shows the
 * camera a card, types what the details screen asks for, and prints the screens and callbacks.
 * Run with: mvn -q test -Dtest=ScannerStart -Dcard=4111111111111111 [-Dexpiry=MMYY] [-Dpending=2]
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerStart {

	@Test
	public void run() throws Exception {
		String card = System.getProperty("card", "4111111111111111");
		// Integer.getInteger gives 0 when pending is unset or not a number; an unset expiry is
		// passed as null.
		ScannerRun run = new ScannerRun("token", card, System.getProperty("expiry"), Integer.getInteger("pending", 0),
				EnumSet.complementOf(EnumSet.of(CreditCardType.UNKNOWN)).toArray(new CreditCardType[0]));
		System.out.println("OCR server stand-in at " + run.server.url() + ", card " + card);
		run.sdk.setVibrateEffect(true);
		run.sdk.setMaxScanAttempts(3);
		ScanCardActivity scan = run.open();
		System.out.println("scan screen: camera preview " + scan.previewSize.width + "x" + scan.previewSize.height);
		run.showCard(scan);
		System.out.println("card recognized and sent");
		EnterCardDetailsActivity details = run.next(EnterCardDetailsActivity.class);
		// The number is printed only when its field is visible; the expiry text only when its
		// field is disabled.
		System.out.println("details screen: number " + (details.cardNumberField.getVisibility() == View.VISIBLE
				? details.cardNumberField.getTextField().getText() : "still read by the back office")
				+ ", expiry " + (details.expiryField.getTextField().isEnabled() ? "to type" : "scanned " + details.expiryField.getTextField().getText()));
		// An enabled expiry field means the expiry still has to be typed along with the CVV;
		// otherwise only the CVV is typed.
		if (details.expiryField.getTextField().isEnabled()) {
			ScannerRun.typeExpiryAndCvv(details, "12", "123");
			System.out.println("typed expiry 12/" + ScannerRun.YEAR + " and CVV 123");
		} else {
			ScannerRun.type(details.cvcField.getTextField(), "123");
			System.out.println("typed CVV 123");
		}
		details.submitButton.performClick();
		System.out.println("Finish");
		// The wait keeps the looper running so the finish callback can arrive, and it fails after
		// 20 s with the events so far.
		run.awaitEvent("finish");
		for (String event : run.events) {
			// Words follow the ScannerRun event strings. For a finish, word 1 is the number, 2 the
			// MM/YY expiry, 3 the CVV and 4 the reference.
			String[] words = event.split(" ");
			System.out.println(words[0].equals("attempt") ? "netswipeScanAttempt(" + words[1] + ")"
					: words[0].equals("finish") ? "netswipeScannerDidFinishWithCardInfo(number " + words[1] + ", expiry " + words[2] + ", CVV " + words[3] + ", reference " + words[4] + ")"
					: "netswipeScannerDidCancel(" + words[1] + ")");
		}
		run.stop();
	}
}
