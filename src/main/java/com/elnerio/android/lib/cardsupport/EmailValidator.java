/*
 * Checks that an entire string is an email address by matching it against the platform's
 * Patterns.EMAIL_ADDRESS.
 */
package com.elnerio.android.lib.cardsupport;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates email addresses.
 *
 */
public final class EmailValidator {

    private Pattern pattern = Patterns.EMAIL_ADDRESS;
    private Matcher matcher;

    /**
     * @param email the user's email address
     * @return true if the whole text is an email address, and false otherwise
     */
    public final boolean isValid(String email) {
        // matches() needs the whole text to fit, so a valid address followed by a space and more
        // words fails, and a null email throws NullPointerException from Pattern.matcher.
        matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
