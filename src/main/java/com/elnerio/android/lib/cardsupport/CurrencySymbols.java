/*
 * Returns a display symbol for a three-letter currency code. Single-character symbols are kept as
 * char codes, multi-character ones as strings, and unknown codes give an empty string.
 */
package com.elnerio.android.lib.cardsupport;

/**
 * Maps ISO 4217 currency codes to their display symbols.
 *
 */
public final class CurrencySymbols
{
    /** HK$ symbol. */
    private static final String hkdSymbol = "HK" + String.valueOf('$');

    /** C$ symbol. */
    private static final String cadSymbol = "C" + String.valueOf('$');

    /** RUB symbol. */
    private static final String rubSymbol = "py" + String.valueOf('\u0431');
    
    /**
     * Get the currency symbol for a currency code.
     * @param currencyCode The three letter ISO 4217 currency code.
     * @return The currency symbol.
     */
    public static String currencySymbol(final String currencyCode)
    {
        // Zero marks "no symbol". A matched branch sets a code, which the last line casts to a
        // single char.
        int symbol = 0;
        // Comparisons are exact and case-sensitive, so "usd" gets an empty string and a null code
        // throws NullPointerException.
        if (currencyCode.equals("ILS"))
        {
            symbol = 8362;
        } else if (currencyCode.equals("USD"))
        {
            symbol = 36;
        } else if (currencyCode.equals("GBP"))
        {
            symbol = 163;
        } else if (currencyCode.equals("EUR"))
        {
            symbol = 8364;
        } else if (currencyCode.equals("AUD"))
        {
            // Symbols longer than one character are returned at once, because the char cast at the
            // end holds only one character.
            return "A$";
        } else if (currencyCode.equals("TRY"))
        {
            return "TL";
        } else if (currencyCode.equals("CAD"))
        {
            return cadSymbol;
        } else if (currencyCode.equals("JPY"))
        {
            symbol = 165;
        } else if (currencyCode.equals("HKD"))
        {
            return hkdSymbol;
        } else if (currencyCode.equals("ZAR"))
        {
            return "R";
        } else if (currencyCode.equals("RUB"))
        {
            return rubSymbol;
        }
        // Codes without a symbol get none; the code itself follows the amount.
        return (symbol == 0) ? "" : String.valueOf((char) symbol);
    }
}
