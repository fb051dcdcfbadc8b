/*
 * Checks the static CardValidator methods with fixed numbers: brand detection by prefix, number
 * validity for a given brand by length and Luhn, and CVV length by brand.
 */
package com.elnerio.android.lib.cardsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnerio.android.lib.model.CardType;
import org.junit.Test;

public class CardValidatorTest {

    @Test
    public void detectsTheBrandByPrefixAndChecksLengthAndLuhn() {
        assertEquals(CardType.VISA, CardValidator.detectCardType("4111111111111111"));
        assertEquals(CardType.MasterCard, CardValidator.detectCardType("5555555555554444"));
        assertEquals(CardType.AmericanExpress, CardValidator.detectCardType("378282246310005"));
        assertTrue(CardValidator.isValidNumber("4111111111111111", CardType.VISA));
        assertFalse("Luhn", CardValidator.isValidNumber("4111111111111112", CardType.VISA));
        // A 12-digit number fails for American Express on length alone.
        assertFalse("length", CardValidator.isValidNumber("411111111111", CardType.AmericanExpress));
        // American Express takes a four-digit CVV, while VISA refuses two digits.
        assertTrue(CardValidator.isValidCvv("1234", CardType.AmericanExpress));
        assertFalse(CardValidator.isValidCvv("12", CardType.VISA));
    }
}
