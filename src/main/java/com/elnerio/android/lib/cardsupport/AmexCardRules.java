/*
 * Amex rules: a number is valid only at exactly 15 characters and a CVV at exactly 4. Numbers
 * starting with 34 or 37 are detected as American Express; anything else gives null.
 */
package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

final class AmexCardRules implements CardBrandRule
{
	public boolean isValidNumberLength(String cardNumber)
	{
		return cardNumber.length() == 15;
	}
	
	public boolean isValidCvvLength(String cvv)
	{
		return cvv.length() == 4;
	}
	
	public CardType detectBrand(String cardNumber)
	{
		if(cardNumber.length() > 1)
		{
			if(cardNumber.startsWith("34") || cardNumber.startsWith("37"))
			{
				return CardType.AmericanExpress;
			}
		}
		return null;
	}
}
