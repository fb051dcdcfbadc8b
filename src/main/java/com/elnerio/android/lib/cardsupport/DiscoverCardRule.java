/*
 * Accepts 16-digit Discover numbers with a 3-digit CVV. The brand is detected by a 65 prefix, a
 * three-digit prefix from 644 to 649, or 6011.
 */
package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

final class DiscoverCardRule implements CardBrandRule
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
        final int len = number.length();
        // A lone "6" returns null. Two characters suffice for 65, three for the range and four for
        // 6011.
        if (len > 1 && number.startsWith("6"))
        {
            if (number.startsWith("65"))
            {
                return CardType.Discover;
            }
            
            if (len > 2)
            {
                // "6011" parses to 601 here, outside 644 to 649, so it goes on to the
                // four-character check. The first three characters must be digits.
                final int prefix = Integer.parseInt(number.substring(0, 3));
                if (prefix >= 644 && prefix <= 649)
                {
                    return CardType.Discover;
                }
                
                if (len > 3 && number.startsWith("6011"))
                {
                    return CardType.Discover;
                }
            }
        }
        return null;
    }
}
