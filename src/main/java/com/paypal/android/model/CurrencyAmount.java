/*
 * Holds a currency code with a decimal amount, built from a DOM element whose descendants carry
 * the two values as text; parse fills it through the setters and returns null unless each tag
 * appears exactly once.
 */
package com.paypal.android.model;

import com.paypal.android.core.DomUtils;

import java.math.BigDecimal;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class CurrencyAmount {
	private BigDecimal amount;
	private String code;
	
	public final BigDecimal getAmount() {
		return this.amount;
	}

	/**
	 * Text that BigDecimal cannot read falls back to zero instead of throwing, while "12.50" keeps
	 * its scale of 2.
	 */
	public final void setAmount(String value) {
		try {
			this.amount = new BigDecimal(value);
		} catch (NumberFormatException ex) {
			this.amount = new BigDecimal("0.0");
		}
	}

	public final String getCode() {
		return this.code;
	}

	public final void setCode(String value) {
		this.code = value;
	}
	
	public static CurrencyAmount parse(Element e) {
		if (e == null)
			return null;
		
		CurrencyAmount data = new CurrencyAmount();
		NodeList list;
		
		list = e.getElementsByTagName("code");
		// getElementsByTagName searches all descendants, so a second, nested code element also
		// makes the result null.
		if (list.getLength() == 1)
			data.setCode(DomUtils.getText(list.item(0).getChildNodes()));
		else
			return null;
		
		list = e.getElementsByTagName("amount");
		if (list.getLength() == 1)
			data.setAmount(DomUtils.getText(list.item(0).getChildNodes()));
		else
			return null;
		
		return data;
	}
}
