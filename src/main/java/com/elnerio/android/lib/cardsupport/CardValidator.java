package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

/**
 * Validates a payment card.
 *
 */
public final class CardValidator {

    private static CardBrandRule masterCardRules = new CardTypeRules();
    private static CardBrandRule amexRules = new AmexCardRules();
    private static CardBrandRule dinersRules = new DinersCardRule();
    private static CardBrandRule discoverRules = new DiscoverCardRule();

    public static CardBrandRule unionPayRules = new UnionPayCardRule();
    public static CardBrandRule visaRules = new VisaCardRule();
    public static CardBrandRule jcbRules = new JcbCardRule();

    /**
     * Detects the type of the payment card from the account number.
     *
     * @param number the payment card account number
     * @return the type of card; MasterCard for unmatched 8 or 9 digit numbers, Other for any other unmatched number
     */
    public static CardType detectCardType(String number) {
        CardType type;
        // Rules are tried in this order and the first non-null brand wins. Reordering them changes
        // the result for any number that several rules accept.
        if ((type = masterCardRules.detectBrand(number)) != null) return type;
        if ((type = amexRules.detectBrand(number)) != null) return type;
        if ((type = dinersRules.detectBrand(number)) != null) return type;
        if ((type = discoverRules.detectBrand(number)) != null) return type;
        if ((type = visaRules.detectBrand(number)) != null) return type;
        if ((type = jcbRules.detectBrand(number)) != null) return type;
        if ((type = unionPayRules.detectBrand(number)) != null) return type;

        // Unmatched numbers of 8 or 9 characters count as MasterCard. isValidNumber checks those
        // by length alone and skips the Luhn check.
        if (number.length() == 8 || number.length() == 9) {
            return CardType.MasterCard;
        }
        return CardType.Other;
    }

    /**
     * Verifies the validity of payment card account number. The returned value is independent of expiry date validity.
     *
     * @param number the payment card account number
     * @param type   the type of payment card; this parameter enables some payment cards to be verified more precisely
     * @return true if the payment card account number is valid, and false otherwise
     */
    public static boolean isValidNumber(String number, CardType type) {
        if (type == null || MoneyFormat.isEmpty(number)) {
            return false;
        }

        boolean rc = false;
        int length = number.length();

        // Other never accepts 8 or 9 characters, because detectCardType reports those lengths as
        // MasterCard. A type not listed below leaves rc false.
        if (type.equals(CardType.Other) && length != 8 && length != 9) {
            rc = true;
        }

        if (type.equals(CardType.MasterCard)) {
            rc = masterCardRules.isValidNumberLength(number);

            if (length == 8 || length == 9) {
                return rc; // 8 or 9 digit numbers skip the Luhn check
            }
        }

        if (type.equals(CardType.AmericanExpress)) {
            rc = amexRules.isValidNumberLength(number);
        }

        if (type.equals(CardType.Diners)) {
            rc = dinersRules.isValidNumberLength(number);
        }

        if (type.equals(CardType.Discover)) {
            rc = discoverRules.isValidNumberLength(number);
        }

        if (type.equals(CardType.VISA)) {
            rc = visaRules.isValidNumberLength(number);
        }

        if (type.equals(CardType.JCB)) {
            rc = jcbRules.isValidNumberLength(number);
        }

        if (type.equals(CardType.UnionPay)) {
            rc = unionPayRules.isValidNumberLength(number);
        }

        // Only a number that passed its length rule reaches the checksum. For example, 79927398713
        // sums to 70, so it passes.
        if (rc) {
            // Luhn check
            char[] digitsChar = number.toCharArray();
            int[] digits = new int[digitsChar.length];
            for (int idx = 0; idx < digitsChar.length; idx++) {
                digits[idx] = Character.getNumericValue(digitsChar[idx]);
            }

            // From the next-to-last digit, we double every second number
            for (int i = digits.length - 2; i >= 0; i = i - 2) {
                // Stepping by two from length - 2 counts positions from the right, so the same
                // digits get doubled whether the length is odd or even.
                digits[i] = digits[i] * 2; // double the digit
                if (digits[i] > 9) {
                    // For example, 8 doubles to 16, and 16 - 9 = 7, which equals 1 + 6.
                    digits[i] = digits[i] - 9; // same as adding the two digits
                }
            }

            // Sum all the digits
            int sum = 0;
            for (int i = 0; i < digits.length; i++) {
                sum += digits[i];
            }

            // If the total mod 10 equals 0, it's valid
            if (sum % 10 == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Verifies the validity of payment card CVV number.
     *
     * @param cvv  the payment card CVV number
     * @param type the type of payment card
     * @return true if the payment card CVV is valid, and false otherwise
     */
    public static boolean isValidCvv(String cvv, CardType type) {

        // A null type fails before cvv is read. Other accepts exactly three characters, and any
        // type not listed below fails.
        if (type == null) {
            return false;
        }
        if (type.equals(CardType.Other) && cvv.length() == 3) {
            return true;
        }
        if (type.equals(CardType.MasterCard)) {
            return masterCardRules.isValidCvvLength(cvv);
        }
        if (type.equals(CardType.AmericanExpress)) {
            return amexRules.isValidCvvLength(cvv);
        }
        if (type.equals(CardType.Diners)) {
            return dinersRules.isValidCvvLength(cvv);
        }
        if (type.equals(CardType.Discover)) {
            return discoverRules.isValidCvvLength(cvv);
        }
        if (type.equals(CardType.VISA)) {
            return visaRules.isValidCvvLength(cvv);
        }
        if (type.equals(CardType.JCB)) {
            return jcbRules.isValidCvvLength(cvv);
        }
        if (type.equals(CardType.UnionPay)) {
            return unionPayRules.isValidCvvLength(cvv);
        } else {
            return false;
        }
    }
}
