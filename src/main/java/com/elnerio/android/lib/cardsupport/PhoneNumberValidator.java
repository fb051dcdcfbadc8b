package com.elnerio.android.lib.cardsupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates phone numbers.
 *
 */
public final class PhoneNumberValidator {

    /**
     * The whole string must match: either a leading plus with 11 or more digits, or exactly 10
     * digits with no plus. Spaces or dashes make it fail.
     */
    private Pattern pattern = Pattern.compile("\\+?\\d{11,}|\\d{10}");
    private Matcher matcher;

    /**
     * Verifies the validity of user phone number.
     *
     * @param phone the user's phone number
     * @return true if the phone number is valid, and false otherwise
     */
    public final boolean matchesPhone(String phone) {
        matcher = pattern.matcher(phone);
        return matcher.matches();
    }
}
