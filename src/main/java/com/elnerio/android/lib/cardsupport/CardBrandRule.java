package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

/**
 * Contract for card brand rules that determine the card brand, length of the card number and cvv.
 *
 */
public interface CardBrandRule
{
    /**
     * Is the card number length valid.
     * @param cardNumber The card number.
     * @return true when valid, false otherwise.
     */
    public abstract boolean isValidNumberLength(String cardNumber);
    
    /**
     * Is the cvv length valid.
     * @param cardCVV The card's cvv.
     * @return true when valid, false otherwise.
     */
    public abstract boolean isValidCvvLength(String cardCVV);

    /**
     * Get the card type if the number matches the known criteria or null if not detected.
     * @param cardNumber The card number.
     * @return The card type or null.
     */
    public abstract CardType detectBrand(String cardNumber);
}
