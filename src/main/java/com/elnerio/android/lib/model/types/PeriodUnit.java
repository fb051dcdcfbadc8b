/*
 * Lists the subscription period units, each holding the string resources of its singular and
 * plural name, so a caller can pick by count.
 */
package com.elnerio.android.lib.model.types;

import com.elnerio.android.lib.R;

/**
 * Subscription period. The host passes the constant name to ZooZSubscription.
 */
public enum PeriodUnit {
	/**
	 * Constant names are lower case, so the host's name must be exactly "day", "week", "month" or
	 * "year".
	 */
	day(R.string.day, R.string.days),
	week(R.string.week, R.string.weeks),
	month(R.string.month, R.string.months),
	year(R.string.year, R.string.years);

	private int singularTextId;
	private int pluralTextId;

	private PeriodUnit(int singularTextId, int pluralTextId) {
		this.singularTextId = singularTextId;
		this.pluralTextId = pluralTextId;
	}

	public final int getSingularTextId() {
		return singularTextId;
	}

	public final int getPluralTextId() {
		return pluralTextId;
	}
}
