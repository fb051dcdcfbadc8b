/*
 * Accepts Diners numbers of 14 digits with a 3-digit CVV. The brand is detected by a 36 prefix or
 * by a three-digit prefix from 300 to 305.
 */
package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

final class DinersCardRule implements CardBrandRule
{
    public final boolean isValidNumberLength(String cardNumber)
    {
        boolean result = false;
        if (cardNumber.length() == 14)
        {
            result = true;
        }
        return result;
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
        // At least two characters are needed, so a lone "3" returns null.
        if (number.length() > 1 && number.startsWith("3"))
        {
            if (number.startsWith("36"))
            {
                return CardType.Diners;
            }
            
            if (number.length() > 2 && number.startsWith("30"))
            {
                // The first three characters are parsed as an integer and must be digits. "3021"
                // gives 302, which is in range, while "306" gives null.
                final int prefix = Integer.parseInt(number.substring(0, 3));
                if (prefix >= 300 && prefix <= 305)
                {
                    return CardType.Diners;
                }
            }
        }
        return null;
    }
}
