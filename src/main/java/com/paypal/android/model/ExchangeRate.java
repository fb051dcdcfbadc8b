/*
 * Reads an exchange rate from a DOM element: optional from and to amounts parsed by
 * CurrencyAmount.parse, and a required rate kept as raw text.
 */
package com.paypal.android.model;

import com.paypal.android.core.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ExchangeRate {
	public CurrencyAmount from;
	public CurrencyAmount to;
	private String exchangeRate;
	
	public final String getExchangeRate() {
		return this.exchangeRate;
	}
	
	public static ExchangeRate parse(Element e) {
		if (e == null)
			return null;
		
		ExchangeRate data = new ExchangeRate();
		NodeList list;
		
		// A missing or duplicated from or to tag, or one that CurrencyAmount.parse rejects, leaves
		// that field null without failing the whole parse.
		list = e.getElementsByTagName("from");
		if (list.getLength() == 1)
			data.from = CurrencyAmount.parse((Element) list.item(0));
		
		list = e.getElementsByTagName("to");
		if (list.getLength() == 1)
			data.to = CurrencyAmount.parse((Element) list.item(0));
		
		list = e.getElementsByTagName("exchangeRate");
		if (list.getLength() == 1)
			data.exchangeRate = DomUtils.getText(list.item(0).getChildNodes());
		else
			return null;
		
		return data;
	}
}
