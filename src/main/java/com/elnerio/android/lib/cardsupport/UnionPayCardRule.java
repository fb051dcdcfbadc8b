/*
 * Accepts 16-digit UnionPay numbers with a 3-digit CVV. Detection rules narrow as more digits are
 * typed.
 */
package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

final class UnionPayCardRule implements CardBrandRule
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
        // With eight or more characters, only the eight-digit ranges count, and those values fit
        // in an int. "62500000" falls in 62400000 to 62699999, while "62300000" matches no range.
        if (len >= 8)
        {
            final int prefix = Integer.parseInt(number.substring(0, 8));
            if ((prefix >= 62212600 && prefix <= 62299800) || (prefix >= 62400000 && prefix <= 62699999) ||
                    (prefix >= 62820000 && prefix <= 62889999))
            {
                return CardType.UnionPay;
            }
        } else if (len > 2)
        {
            // From three to seven characters, the 622, 624, 626 or 628 prefix decides. So "625"
            // alone returns null, even though longer 625 numbers can match.
            if (number.startsWith("622") || number.startsWith("624") || number.startsWith("626")
                    || number.startsWith("628"))
            {
                return CardType.UnionPay;
            }
        } else if (len > 1 && number.startsWith("62"))
        {
            // With exactly two characters, 62 is enough.
            return CardType.UnionPay;
        }
        
        return null;
    }
}
