/*
 * Builds an invoice from InvoiceItem entries, a number and extra details, and exposes the items as
 * one string. The string is built on the first request and cached in invoiceItemsString. Later
 * calls reuse it unless MoneyFormat.isEmpty reports it empty, and setInvoiceItemsString can
 * replace it directly. isParamValid is the shared length check that InvoiceItem also uses for its
 * cuts.
 */
package com.elnerio.android.lib.model;

import android.util.Log;

import com.elnerio.android.lib.cardsupport.MoneyFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZooZInvoice implements Serializable {
	private static final long serialVersionUID = 1551824028922805941L;
	private List invoiceItems = new ArrayList();
	private String invoiceNumber;
	private String invoiceAdditionalDetails;
	private String invoiceItemsString = null;

	/**
	 * Because of the cache, items added after the first non-empty build do not appear until
	 * setInvoiceItemsString resets the string.
	 */
	public String getInvoiceItemsString() {
		if (MoneyFormat.isEmpty(invoiceItemsString)) {
			StringBuilder invoiceItemsStringBuilder = new StringBuilder ();
	
			Iterator it = invoiceItems.iterator();
			while (it.hasNext()) {
				InvoiceItem invoiceItem = (InvoiceItem)it.next();
				invoiceItemsStringBuilder.append(invoiceItem.serialize()).append(";;");
			}
			invoiceItemsString = invoiceItemsStringBuilder.toString();
		}		
		return invoiceItemsString;
	}

	public void addItem(String invoiceItemName, double invoiceItemPrice, double invoiceItemQuantity, String invoiceItemId, String invoiceItemAdditionalDetails) {
		// Forwards with a tax of 0; the longer overload takes tax before the id.
		this.addItem(invoiceItemName, invoiceItemPrice, invoiceItemQuantity, 0, invoiceItemId, invoiceItemAdditionalDetails);
	}

	public void addItem(String invoiceItemName, double invoiceItemPrice, double invoiceItemQuantity, double invoiceItemTax, String invoiceItemId, String invoiceItemAdditionalDetails) {
		InvoiceItem invoiceItem = new InvoiceItem(invoiceItemName,invoiceItemPrice,invoiceItemQuantity,invoiceItemId,invoiceItemAdditionalDetails,invoiceItemTax);
		invoiceItems.add(invoiceItem);
	}

	public String getInvoiceNumber() {
		return this.invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;	
		// A null number passes isParamValid, so only non-null values longer than 20 characters are
		// cut.
		if(!isParamValid(20, invoiceNumber)){
			this.invoiceNumber=invoiceNumber.substring(0, 20);  
			Log.e("Invoice", "Invoice number exceeds 20 characters.");
		}
	}

	public String getInvoiceAdditionalDetails() {
		return this.invoiceAdditionalDetails;
	}

	public void setInvoiceAdditionalDetails(String invoiceAdditionalDetails) {
		if(!isParamValid(200, invoiceAdditionalDetails)){
			this.invoiceAdditionalDetails= invoiceAdditionalDetails.substring(0, 200); 
			Log.e("Invoice", "Invoice additional details exceeds 200 characters.");
		}
		else{
			this.invoiceAdditionalDetails = invoiceAdditionalDetails;
		}
	}

	/**
	 * Returns false only for a non-null string longer than maxLength; null passes, and so does a
	 * string of exactly maxLength, e.g. 20 characters with maxLength 20.
	 */
	public static boolean isParamValid(int maxLength , String param){
		boolean result = true;
		if(null!=param && param.length()>maxLength){
			result= false;
		}
		return result;
	}
	
	public void setInvoiceItemsString(String invoiceItemsString) {
		this.invoiceItemsString = invoiceItemsString;
	}
}
