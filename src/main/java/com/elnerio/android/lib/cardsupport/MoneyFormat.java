/*
 * Formats amounts with exactly two decimals in three styles: a fixed pattern, the default locale
 * and the US locale. It also builds display strings that pair a value with its currency symbol and
 * code.
 */
package com.elnerio.android.lib.cardsupport;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class MoneyFormat {

	private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.00");

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm d MMM yyyy");
	
	private static final DateFormat MEDIUM_DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
	
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String format(double amount) {
		// The "0.00" pattern always gives two decimals, so 3 becomes "3.00" and 2.5 becomes
		// "2.50".
		return NUMBER_FORMAT.format(amount);
	}
	
	public static String formatLocalized(double amount) {
		
		String result = "";
		
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		// Returns an empty string when the locale's NumberFormat is not a DecimalFormat. In a
		// comma-decimal locale, 12.5 gives "12,50".
		if (nf instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat) nf;
			df.applyPattern("0.00");
			result = df.format(amount);
		}
		
		return result;
	}
	
	public static String formatUs(double amount) {
		
		String result = "";
		
		// The US locale fixes the dot as separator, so 12.5 always gives "12.50".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		if (nf instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat) nf;
			df.applyPattern("0.00");
			result = df.format(amount);
		}
		
		return result;
	}
	
	public static String formatWithCurrency(String value, String currencyCode) {
		
		String text = CurrencySymbols.currencySymbol(currencyCode) + value;
		
		// Every code except RUB is appended after a space, so "10.00" with "EUR" gives the symbol
		// followed by "10.00 EUR", while RUB gets only the symbol and the value.
		if (!currencyCode.equals("RUB")) {
			text = text + " " + currencyCode;
		}
		
		return text;
	}
}
