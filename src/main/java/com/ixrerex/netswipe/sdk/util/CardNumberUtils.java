/*
 * Detects a card's brand from its leading digits, gives each brand's minimum length and runs the
 * Luhn check. Each works over the typed characters and skips anything that is not 0 to 9.
 */
package com.ixrerex.netswipe.sdk.util;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;

/**
 * Checks on a card number as typed. Spaces between the digit groups are skipped, and no String
 * holding the digits is made.
 */
public class CardNumberUtils {

	/**
	 * Fewest digits per brand, in CreditCardType order.
	 */
	private static final int[] MIN_DIGITS = { 13, 16, 15, 14, 16, 16, 16, 16 };

	/**
	 * Detects the brand from the leading digits. Too few digits give UNKNOWN.
	 */
	public static CreditCardType detectCardType(StringBuilder number) {
		// Prefixes of 1 to 6 digits are read once up front, and a prefix longer than the input is
		// -1, which matches no range.
		int lead1 = leadingDigits(number, 1), lead2 = leadingDigits(number, 2), lead3 = leadingDigits(number, 3);
		int lead4 = leadingDigits(number, 4), lead6 = leadingDigits(number, 6);
		// The first matching test wins, so "622126" is Discover because that test comes before the
		// plain "62" test for China UnionPay.
		if (lead2 == 34 || lead2 == 37) return CreditCardType.AMERICAN_EXPRESS;
		if ((lead3 >= 300 && lead3 <= 305) || lead2 == 36 || lead2 == 38 || lead2 == 39 || lead4 == 3095) return CreditCardType.DINERS_CLUB;
		if (lead4 >= 3528 && lead4 <= 3589) return CreditCardType.JCB;
		if (lead1 == 4) return CreditCardType.VISA;
		if ((lead2 >= 51 && lead2 <= 55) || (lead4 >= 2221 && lead4 <= 2720)) return CreditCardType.MASTER_CARD;
		if (lead4 == 6011 || lead2 == 65 || (lead3 >= 644 && lead3 <= 649) || (lead6 >= 622126 && lead6 <= 622925)) return CreditCardType.DISCOVER;
		if (lead2 == 62) return CreditCardType.CHINA_UNIONPAY;
		return CreditCardType.UNKNOWN;
	}

	/**
	 * The shortest valid number of the brand, e.g. 16 digits for a MasterCard, or 19 characters as
	 * the form shows it, with the spaces between its groups.
	 * @param digitsOnly false counts the spaces of the grouped form too
	 */
	public static int getMinimumLength(StringBuilder number, boolean digitsOnly, CreditCardType cardType) {
		// Only cardType sets the result; for example, AMERICAN_EXPRESS gives 15 digits or 17
		// characters.
		int digits = MIN_DIGITS[cardType.ordinal()];
		return digitsOnly ? digits : CardNumberFormatter.groupedLength(digits, cardType);
	}

	/**
	 * Luhn check: from the right, every second digit is doubled, and the sum of all digits must
	 * end in 0. A number without digits fails.
	 */
	public static boolean isChecksumValid(StringBuilder number) {
		int sum = 0, count = 0;
		for (int i = number.length() - 1; i >= 0; i--) {
			char c = number.charAt(i);
			if (c < '0' || c > '9') continue;
			int digit = c - '0';
			// count is the digit's position from the right, so odd positions are doubled, and
			// subtracting 9 equals adding the two digits of any value from 10 to 18.
			if (count % 2 == 1) {
				digit *= 2;
				if (digit > 9) digit -= 9;
			}
			sum += digit;
			count++;
		}
		// For example, "4111 1111 1111 1111" sums to 30 and passes.
		return count > 0 && sum % 10 == 0;
	}

	/**
	 * @return the first n digits as a number, or -1 when there are fewer
	 */
	static int leadingDigits(CharSequence number, int n) {
		int value = 0, count = 0;
		// With n of at most 6, as detectCardType uses it, the value always fits in an int.
		for (int i = 0; i < number.length() && count < n; i++) {
			char c = number.charAt(i);
			if (c < '0' || c > '9') continue;
			value = value * 10 + (c - '0');
			count++;
		}
		return count == n ? value : -1;
	}
}
