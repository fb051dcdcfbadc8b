/*
 * Card rules for MasterCard: a number is valid at 16, 8 or 9 characters and a CVV at 3. A number
 * is detected as MasterCard when its first two characters parse to 51 through 55; otherwise the
 * result is null.
 */
package com.elnerio.android.lib.cardsupport;

import com.elnerio.android.lib.model.CardType;

final class CardTypeRules implements CardBrandRule
{
	public boolean isValidNumberLength(String cardNumber)
	{
		int length = cardNumber.length();
		return length == 16 || length == 8 || length == 9;
	}
	
	public boolean isValidCvvLength(String cvv)
	{
		return cvv.length() == 3;
	}
	
	public CardType detectBrand(String cardNumber)
	{
		if(cardNumber.length() > 1)
		{
			if(cardNumber.startsWith("5"))
			{
				// Only the first two characters are parsed, so they must be digits or parseInt
				// throws NumberFormatException. Example: "53..." gives 53 and MasterCard, while
				// "56..." gives 56 and null.
				int firstTwo = Integer.parseInt(cardNumber.substring(0, 2));
				if(firstTwo >= 51 && firstTwo <= 55)
				{
					return CardType.MasterCard;
				}
			}
		}
		return null;
	}
}
