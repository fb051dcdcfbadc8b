/*
 * Computes the grouped display form and grouped lengths of card numbers, using CardNumberUtils to
 * detect the brand that sets the grouping.
 */
package com.ixrerex.netswipe.sdk.util;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;

/**
 * Groups the digits of a card number as typed: 4-6-5 for American Express, groups of four for the
 * other brands.
 */
public class CardNumberFormatter {

	/**
	 * Most digits per brand, in CreditCardType order.
	 */
	private static final int[] MAX_DIGITS = { 16, 16, 15, 16, 16, 19, 16, 16 };

	/**
	 * @param withSpaces true counts the spaces between the groups too
	 */
	public static int getMaxLength(StringBuilder number, boolean withSpaces) {
		// For example, "4111" is VISA, which gives 16 digits or 19 characters, while "62" gives 19
		// digits or 23 characters.
		CreditCardType cardType = CardNumberUtils.detectCardType(number);
		int digits = MAX_DIGITS[cardType.ordinal()];
		return withSpaces ? groupedLength(digits, cardType) : digits;
	}

	/**
	 * @return a new builder with the digits of number in groups, e.g. "4111111111" gives
	 *         "4111 1111 11"
	 */
	public static StringBuilder format(StringBuilder number) {
		// Non-digits are skipped, so a number that already holds spaces is regrouped rather than
		// spaced twice.
		boolean amex = CardNumberUtils.detectCardType(number) == CreditCardType.AMERICAN_EXPRESS;
		StringBuilder formatted = new StringBuilder();
		int count = 0;
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c < '0' || c > '9') continue;
			// Amex gets a space before its 5th and 11th digits, giving "3782 822463 10005"; other
			// brands get one before the 5th, 9th, 13th and 17th.
			if (amex ? (count == 4 || count == 10) : (count > 0 && count % 4 == 0)) {
				formatted.append(' ');
			}
			formatted.append(c);
			count++;
		}
		return formatted;
	}

	/**
	 * Length of a number of the given digits once grouped, e.g. 16 digits give 19 characters.
	 */
	static int groupedLength(int digits, CreditCardType cardType) {
		if (cardType == CreditCardType.AMERICAN_EXPRESS) {
			// For Amex, 15 digits give 17 characters and 6 digits give 7.
			return digits + (digits > 10 ? 2 : digits > 4 ? 1 : 0);
		}
		// One space goes in for each full group after the first: 16 digits give 19, 19 give 23,
		// and 0 gives 0 because (0 - 1) / 4 truncates to 0.
		return digits + (digits - 1) / 4;
	}
}
