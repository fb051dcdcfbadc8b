/*
 * Fixed set of supported countries, each with a display name, a two-letter country code and a
 * dialling prefix. The static arrays are built in declaration order, so index i in getDisplayNames
 * and in getPhoneCodes refers to the same country and the two can back one picker list.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

public enum Country {
	Denmark, Finland, Germany, Netherlands, Norway, Sweden;

	public final String getDisplayName() {
		// Every constant has a case, so resId is always replaced before ResourceLoader looks up
		// the string.
		int resId = 0;
		switch (this) {
			case Denmark:
				resId = R.string.denmark;
				break;
			case Finland:
				resId = R.string.finland;
				break;
			case Germany:
				resId = R.string.germany;
				break;
			case Netherlands:
				resId = R.string.netherlands;
				break;
			case Norway:
				resId = R.string.norway;
				break;
			case Sweden:
				resId = R.string.sweden;
				break;
			default:
				break;
		}
		
		return ResourceLoader.getString(resId);
	}

	public final String getCountryCode() {
		switch (this) {
			case Denmark:
				return "DK";
			case Finland:
				return "FI";
			case Germany:
				return "DE";
			case Netherlands:
				return "NL";
			case Norway:
				return "NO";
			case Sweden:
				return "SE";
			default:
				return null;
		}
	}

	public final String getPhoneCode() {
		switch (this) {
			case Denmark:
				return "+45";
			case Finland:
				return "+358";
			case Germany:
				return "+49";
			case Netherlands:
				return "+31";
			case Norway:
				return "+47";
			case Sweden:
				return "+46";
			default:
				return null;
		}
	}

	/**
	 * Only Germany and Netherlands count as eurozone, so this is the exact negation of isEurozone.
	 */
	public final boolean isNonEurozone() {
		return ((this != Germany) && (this != Netherlands));
	}
	
	public final boolean isEurozone() {
		return ((this == Germany) || (this == Netherlands));
	}

	/**
	 * Example: index 1 is Finland, which gives its localized name here and "+358" from
	 * getPhoneCodes.
	 */
	public static CharSequence[] getDisplayNames() {
		Country[] countries = Country.values();
		CharSequence[] displayNames = new CharSequence[countries.length];
		for (int i = 0; i < displayNames.length; i++) {
			displayNames[i] = countries[i].getDisplayName();
		}
		return displayNames;
	}

	public static CharSequence[] getPhoneCodes() {
		Country[] countries = Country.values();
		CharSequence[] phoneCodes = new CharSequence[countries.length];
		for (int i = 0; i < phoneCodes.length; i++) {
			phoneCodes[i] = countries[i].getPhoneCode();
		}
		return phoneCodes;
	}
}
