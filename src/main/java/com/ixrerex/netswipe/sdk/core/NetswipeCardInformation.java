/*
 * Holds scanned or typed card details as char arrays that can be overwritten, along with the
 * detected brand, the merchant's supported brands and free-form custom fields. Setters fill the
 * previous array with NUL before replacing it, and getters hand out the held arrays themselves.
 * clear() wipes those arrays in place and sets the cleared flag. The object travels as a
 * Parcelable, and the write and read order must match field by field.
 */
package com.ixrerex.netswipe.sdk.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.util.CardNumberFormatter;
import com.ixrerex.netswipe.sdk.util.CardNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The card data handed to the merchant. Values are kept in char arrays, never in Strings, so
 * clear() can overwrite them; the SDK clears the object after the callback returns, so a merchant
 * copies what it needs inside the callback.
 */
public class NetswipeCardInformation implements Parcelable {

	/**
	 * The arrays start empty rather than null, so the setters and clear() can always fill the old
	 * value.
	 */
	private char[] cardNumber = new char[0];
	private char[] expiryDateMonth = new char[0];
	private char[] expiryDateYear = new char[0];
	private char[] cvvCode = new char[0];
	private CreditCardType cardType = CreditCardType.UNKNOWN;
	/**
	 * Raw list of CreditCardType values; when it is null, every known brand counts as unsupported.
	 */
	private ArrayList supportedCreditCardTypes;
	private Bundle customFields = new Bundle();
	private boolean cleared = false;

	public NetswipeCardInformation(ArrayList supportedCreditCardTypes) {
		this.supportedCreditCardTypes = supportedCreditCardTypes;
	}

	public void setSupportedCreditCardTypes(ArrayList supportedCreditCardTypes) {
		this.supportedCreditCardTypes = supportedCreditCardTypes;
	}

	/**
	 * Takes the digits of the number, as the server sends it or as typed with spaces, and detects
	 * the card type from them.
	 */
	public void setCardNumber(StringBuilder number) {
		// Two passes over the input, one counting digits and one copying them, allocate the array
		// once at its exact size; for example, "4111 1111 1111 1111" gives 16 chars.
		Arrays.fill(cardNumber, (char) 0);
		int count = 0;
		for (int i = 0; i < number.length(); i++) {
			if (Character.isDigit(number.charAt(i))) count++;
		}
		cardNumber = new char[count];
		count = 0;
		for (int i = 0; i < number.length(); i++) {
			if (Character.isDigit(number.charAt(i))) cardNumber[count++] = number.charAt(i);
		}
		// Detection reads the builder as given and skips its spaces, so the type matches the
		// stored digits.
		cardType = CardNumberUtils.detectCardType(number);
	}

	/**
	 * Returns the held array rather than a copy, so clear() also wipes what the caller holds.
	 */
	public char[] getCardNumber() {
		return cardNumber;
	}

	/**
	 * @return the number in groups separated by spaces, e.g. "4111 1111 1111 1111"
	 */
	public char[] getCardNumberGrouped() {
		// The temporary builders are filled with NUL before returning, but the result is a new
		// array that clear() does not reach, so wiping it is up to the caller.
		StringBuilder number = new StringBuilder().append(cardNumber);
		StringBuilder grouped = CardNumberFormatter.format(number);
		char[] result = new char[grouped.length()];
		grouped.getChars(0, grouped.length(), result, 0);
		zeroOut(number);
		zeroOut(grouped);
		return result;
	}

	/**
	 * @return UNKNOWN until a number of a known brand is set
	 */
	public CreditCardType getCardType() {
		return cardType;
	}

	/**
	 * A card of a known brand is unsupported when that brand is not in the supported types. An
	 * unknown or missing number is not.
	 */
	public boolean isCardTypeUnsupported() {
		// For example, a MasterCard number with only VISA supported gives true, and with a null
		// list any known brand gives true.
		return cardType != CreditCardType.UNKNOWN && (supportedCreditCardTypes == null || !supportedCreditCardTypes.contains(cardType));
	}

	public void setExpiryDateMonth(StringBuilder month) {
		setExpiryDateMonth(toChars(month));
	}

	public void setExpiryDateYear(StringBuilder year) {
		setExpiryDateYear(toChars(year));
	}

	/**
	 * Keeps the given array itself. That array must not be the one held now, because the held one
	 * is filled with NUL before it is replaced.
	 */
	public void setExpiryDateMonth(char[] month) {
		Arrays.fill(expiryDateMonth, (char) 0);
		expiryDateMonth = month;
	}

	public void setExpiryDateYear(char[] year) {
		Arrays.fill(expiryDateYear, (char) 0);
		expiryDateYear = year;
	}

	/**
	 * @return two digits, "MM", or an empty array
	 */
	public char[] getExpiryDateMonth() {
		return expiryDateMonth;
	}

	/**
	 * @return two digits, "YY", or an empty array
	 */
	public char[] getExpiryDateYear() {
		return expiryDateYear;
	}

	public void setCvvCode(char[] cvvCode) {
		Arrays.fill(this.cvvCode, (char) 0);
		this.cvvCode = cvvCode;
	}

	public char[] getCvvCode() {
		return cvvCode;
	}

	public void setCustomField(String key, String value) {
		customFields.putString(key, value);
	}

	public String getCustomField(String key) {
		return customFields.getString(key);
	}

	/**
	 * Overwrites every value with NUL chars and drops the custom fields.
	 */
	public void clear() {
		Arrays.fill(cardNumber, (char) 0);
		Arrays.fill(expiryDateMonth, (char) 0);
		Arrays.fill(expiryDateYear, (char) 0);
		Arrays.fill(cvvCode, (char) 0);
		customFields.clear();
		cardType = CreditCardType.UNKNOWN;
		cleared = true;
	}

	public boolean isCleared() {
		return cleared;
	}

	/**
	 * Copies the builder into a new array and leaves the builder unchanged, so wiping the builder
	 * is up to the caller.
	 */
	private static char[] toChars(StringBuilder value) {
		char[] chars = new char[value.length()];
		value.getChars(0, value.length(), chars, 0);
		return chars;
	}

	/**
	 * Overwrites the characters in place and keeps the length, so afterwards the builder holds
	 * that many NUL chars.
	 */
	private static void zeroOut(StringBuilder value) {
		for (int i = 0; i < value.length(); i++) {
			value.setCharAt(i, (char) 0);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Arrays are written as they stand, so a cleared object parcels NUL chars, not card data.
		out.writeCharArray(cardNumber);
		out.writeCharArray(expiryDateMonth);
		out.writeCharArray(expiryDateYear);
		out.writeCharArray(cvvCode);
		out.writeString(cardType.name());
		out.writeSerializable(supportedCreditCardTypes);
		out.writeBundle(customFields);
		out.writeInt(cleared ? 1 : 0);
	}

	public static final Parcelable.Creator<NetswipeCardInformation> CREATOR = new Parcelable.Creator<NetswipeCardInformation>() {
		@Override
		public NetswipeCardInformation createFromParcel(Parcel in) {
			// Starts with no supported list, then overwrites every field from the parcel in write
			// order, that list included.
			NetswipeCardInformation info = new NetswipeCardInformation(null);
			info.cardNumber = in.createCharArray();
			info.expiryDateMonth = in.createCharArray();
			info.expiryDateYear = in.createCharArray();
			info.cvvCode = in.createCharArray();
			info.cardType = CreditCardType.valueOf(in.readString());
			info.supportedCreditCardTypes = (ArrayList) in.readSerializable();
			info.customFields = in.readBundle(NetswipeCardInformation.class.getClassLoader());
			info.cleared = in.readInt() == 1;
			return info;
		}

		@Override
		public NetswipeCardInformation[] newArray(int size) {
			return new NetswipeCardInformation[size];
		}
	};
}
