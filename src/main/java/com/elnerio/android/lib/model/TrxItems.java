/*
 * Collects invoice items in a raw list and flattens them into one string, and also carries a
 * number and extra details for the whole set. Unlike ZooZInvoice, it rebuilds the string on every
 * call, and items added here always get a tax of 0.
 */
package com.elnerio.android.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("rawtypes")
public class TrxItems implements Serializable {
	private static final long serialVersionUID = 579073750424248863L;
	private List trxItems = new ArrayList();
	private String trxNum;
	private String trxAdditionalDetails;


	public String getTrxItemsString() {

		Iterator it = trxItems.iterator();
		StringBuilder  trxItemsStringBuilder = new StringBuilder ();
		while (it.hasNext()) {
			InvoiceItem txrItem = (InvoiceItem)it.next();
			// Each item is followed by ";;", so two items give "A;;B;;" and an empty list gives an
			// empty string.
			trxItemsStringBuilder.append(txrItem.serialize()).append(";;");
		}

		return trxItemsStringBuilder.toString();
	}

	public void addItem(String trxName, double trxPrice, double trxQty, String trxId, String trxAddDetails) {
		InvoiceItem i = new InvoiceItem(trxName,trxPrice,trxQty,trxId,trxAddDetails);
		trxItems.add(i);
	}

	public String getTrxNum() {
		return this.trxNum;
	}

	public void setTrxNum(String trxNum) {
		this.trxNum = trxNum;
	}

	public String getTrxAdditionalDetails() {
		return this.trxAdditionalDetails;
	}

	public void setTrxAdditionalDetails(String trxAdditionalDetails) {
		this.trxAdditionalDetails = trxAdditionalDetails;
	}

	/**
	 * Returns the live list, so changes made through it show up in getTrxItemsString.
	 */
	public List getTrxItems() {
		return trxItems;
	}
	
}
