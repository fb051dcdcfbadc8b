/*
 * Accepts 16-digit JCB numbers with a 3-digit CVV. The brand is detected by a four-digit prefix
 * from 3528 to 3589.
 */
package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

final class JcbCardRule implements CardBrandRule
{
    public final boolean isValidNumberLength(String cardNumber)
    {
        boolean result = false;
        if (cardNumber.length() == 16)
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
        // Four characters are needed before detection, so "35" or "352" returns null. "3530"
        // parses in range, while "3512" does not.
        if (number.length() > 3 && number.startsWith("35"))
        {
            final int prefix = Integer.parseInt(number.substring(0, 4));
            if (prefix >= 3528 && prefix <= 3589)
            {
                return CardType.JCB;
            }
        }
        
        return null;
    }
}
