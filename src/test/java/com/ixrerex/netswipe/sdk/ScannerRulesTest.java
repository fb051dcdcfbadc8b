/*
 * Checks the plain helpers the scanner leans on, one by one: brand detection from leading digits,
 * Luhn and length checks, brand-aware grouping and caps, the masking transformation, and
 * NV21-to-ARGB conversion of a camera frame. Each test feeds a StringBuilder or a small byte array
 * straight to static methods, so no screen is started. The only shared state is the process-wide
 * masking switch, which the masking test sets itself before using the shared instance.
 */
package com.ixrerex.netswipe.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.util.CardNumberFormatter;
import com.ixrerex.netswipe.sdk.util.CardNumberUtils;
import com.ixrerex.netswipe.sdk.util.PasswordMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the scanner's jobs rest on: card numbers as typed and as masked, and the colours of a
 * camera frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {

	/**
	 * Gives each call its own fresh builder, since the helpers under test are called with
	 * StringBuilder rather than String.
	 */
	static StringBuilder sb(String s) {
		return new StringBuilder(s);
	}

	@Test
	public void brandsAreToldByTheirLeadingDigits() {
		// Each row pairs an input with a CreditCardType constant name. Spaces are left in some
		// inputs. The empty string must come back UNKNOWN and not throw.
		String[][] cases = {
			{"4111 1111", "VISA"}, {"5105", "MASTER_CARD"}, {"2221 00", "MASTER_CARD"}, {"3782", "AMERICAN_EXPRESS"},
			{"3056 93", "DINERS_CLUB"}, {"6011", "DISCOVER"}, {"3530 11", "JCB"}, {"6212 34", "CHINA_UNIONPAY"},
			{"1234", "UNKNOWN"}, {"", "UNKNOWN"}};
		for (String[] c : cases) {
			// The input doubles as the assertion message, so a failing row names itself.
			assertEquals(c[0], CreditCardType.valueOf(c[1]), CardNumberUtils.detectCardType(sb(c[0])));
		}
	}

	@Test
	public void numbersAreCheckedByLuhnAndLength() {
		assertTrue(CardNumberUtils.isChecksumValid(sb("4111 1111 1111 1111")));
		assertTrue(CardNumberUtils.isChecksumValid(sb("3782 822463 10005")));
		assertFalse(CardNumberUtils.isChecksumValid(sb("4111 1111 1111 1112")));
		assertFalse(CardNumberUtils.isChecksumValid(sb("")));
		// The expected minimum counts the separating spaces. For example, 16 digits plus 3 spaces
		// is 19, and 15 digits in 4-6-5 groups plus 2 spaces is 17. With the boolean true the
		// expected value drops to 15, the digit count alone.
		assertEquals("16 digits in groups of four", 19, CardNumberUtils.getMinimumLength(sb("5555"), false, CreditCardType.MASTER_CARD));
		assertEquals("15 digits as 4-6-5", 17, CardNumberUtils.getMinimumLength(sb("3782"), false, CreditCardType.AMERICAN_EXPRESS));
		assertEquals(15, CardNumberUtils.getMinimumLength(sb("3782"), true, CreditCardType.AMERICAN_EXPRESS));
	}

	@Test
	public void numbersAreGroupedAndCappedByBrand() {
		assertEquals("4111 1111 1111 1111", CardNumberFormatter.format(sb("4111111111111111")).toString());
		// Input that already has spaces in the wrong places is regrouped, not padded: the digits
		// are reflowed into 4-6-5.
		assertEquals("3782 822463 10005", CardNumberFormatter.format(sb("37 8282 2463 10005")).toString());
		// A partial number gets only the groups it has reached, e.g. five digits give one full
		// group and a one-digit start of the next.
		assertEquals("5555 5", CardNumberFormatter.format(sb("55555")).toString());
		assertEquals(19, CardNumberFormatter.getMaxLength(sb("4111"), true));
		assertEquals(17, CardNumberFormatter.getMaxLength(sb("3782"), true));
		assertEquals(19, CardNumberFormatter.getMaxLength(sb("6212"), false));
	}

	@Test
	public void aMaskedNumberHidesTheSameDigitsInEachSegment() {
		// Masking is a process-wide switch, so it is forced on here whatever an earlier test in
		// the same run left it at.
		PasswordMask.setMaskingDisabled(false);
		CharSequence masked = PasswordMask.getInstance().getTransformation("4111 1111 1111 1111", null);
		assertEquals("4111 11\u2022\u2022 \u2022\u2022\u2022\u2022 1111", masked.toString());
		// The characters from 5 up to 19 start at the second group. The mask must already be in
		// place there, so a layout that draws only part of the text sees the same hidden digits.
		assertEquals("a layout drawing from the second group", "11\u2022\u2022 \u2022\u2022\u2022\u2022 1111", masked.subSequence(5, 19).toString());
	}

	@Test
	public void framesTurnIntoTheirColours() {
		// a 4x2 NV21 frame: two rows of luma, then a V and a U byte for each 2x2 block, here red and blue
		byte[] frame = {76, 76, 29, 29, 76, 76, 29, 29, (byte) 255, 85, 107, (byte) 255};
		int red = 0xfffe0100, blue = 0xff0001fe;
		assertArrayEquals(new int[] {red, red, blue, blue, red, red, blue, blue}, ScanCardActivity.convertYUV420_NV21toRGB8888(frame, 4, 2));
	}
}
