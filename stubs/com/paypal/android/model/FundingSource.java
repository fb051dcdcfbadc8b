// Stands for com.paypal.android.model.FundingSource of PayPal's library: only its parse step.
package com.paypal.android.model;

import org.w3c.dom.Element;

public final class FundingSource {
	/** Null for a null element. */
	public static FundingSource parse(Element e) {
		if (e == null)
			return null;
		return new FundingSource();
	}
}
