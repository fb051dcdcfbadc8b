/*
 * Accepts Visa numbers of 13 or 16 digits with a 3-digit CVV, detected by a leading 4.
 */
package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

final class VisaCardRule implements CardBrandRule
{
    public final boolean isValidNumberLength(final String cardNumber)
    {
        final int length = cardNumber.length();
        // True only for length 13 or 16.
        return !(length != 13 && length != 16);
    }

    public final boolean isValidCvvLength(String cardCVV)
    {
        boolean result = false;
        if (cardCVV.length() == 3)
        {
            result = true;
        }
        return result;
    }

    public final CardType detectBrand(String number)
    {
        // Any number starting with 4 is taken as Visa; no further digits are checked.
        if (number.length() > 0 && number.startsWith("4"))
        {
            return CardType.VISA;
        } else
        {
            return null;
        }
    }
}
