/*
 * Pairs a charge amount with its funding source, both read from the direct child elements of a DOM
 * element; the result is null unless both parse.
 */
package com.paypal.android.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class FundingCharge {
	public CurrencyAmount charge = null;
	public FundingSource fundingSource = null;
	
	public static FundingCharge parse(Element e) {
		if (e == null)
			return null;
		
		FundingCharge data = new FundingCharge();
		Element child;
		CurrencyAmount currency;
		FundingSource source;
		NodeList children = e.getChildNodes();
		int childCount = children.getLength();
		
		// Only direct children are scanned, and text nodes are skipped; when a tag repeats, the
		// last child that parses wins, and a child that fails keeps the earlier value.
		for (int i = 0; i < childCount; i++) {
			if (!(children.item(i) instanceof Element)) continue;
			child = (Element) children.item(i);
			String tag = child.getTagName();
			if (tag.equals("charge")) {
				currency = CurrencyAmount.parse(child);
				if (currency != null)
					data.charge = currency;
			} else if (tag.equals("fundingSource")) {
				source = FundingSource.parse(child);
				if (source != null)
					data.fundingSource = source;
			}
		}
		
		if (data.charge == null || data.fundingSource == null)
			return null;
		
		return data;
	}
}
