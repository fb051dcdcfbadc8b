/*
 * Holds one invoice line and turns it into a delimited string. The constructor replaces null text
 * with a single space and cuts the name, id and details to 50, 100 and 200 characters, logging
 * each cut. serialize joins the six fields with "||" in a fixed order, and ZooZInvoice and
 * TrxItems then join the items with ";;".
 */
package com.elnerio.android.lib.model;

import android.util.Log;

import java.io.Serializable;

public final class InvoiceItem implements Serializable {	
	private String itemId;
	private String name;
	private double price;
	private double quantity;
	private String additionalDetails;
	private double tax;
	
	public InvoiceItem(String itemName, double itemPrice, double itemQuantity, String itemId, String additionalDetails) {
		this(itemName, itemPrice, itemQuantity, itemId, additionalDetails, 0);
	}
	
	public InvoiceItem(String itemName, double itemPrice, double itemQuantity, String itemId, String additionalDetails, double itemTax) {
		if(null == itemName){
			this.name = " ";
		}
		else 
		{	
			if(ZooZInvoice.isParamValid(50, itemName)){
				this.name = itemName;
			}else{
				// Example: a 60-character name keeps only its first 50 characters.
				this.name= itemName.substring(0, 50);
				Log.e("ZooZInvoice", "Item name "+ itemName + " exceeds 50 characters.");
			}
		}
		
		this.price = itemPrice;
		this.tax = itemTax;
		this.quantity = itemQuantity;
		if(null == itemId){
			this.itemId = " ";
		}
		else
		{	
			if(ZooZInvoice.isParamValid(100, itemId)){
				this.itemId= itemId;
			}else{
				this.itemId=itemId.substring(0, 100);
				Log.e("ZooZInvoice", "Item id "+ itemId + " exceeds 100 characters.");
			}
		}
		
		if(null == additionalDetails){
			this.additionalDetails = " ";
		}
		else
		{
			if(ZooZInvoice.isParamValid(200, additionalDetails)){
				this.additionalDetails = additionalDetails;
			}else{
				this.additionalDetails= additionalDetails.substring(0, 200);
				Log.e("ZooZInvoice", "Item additional details "+ additionalDetails + " exceeds 200 characters.");
			}
		}
	}

	/**
	 * Example: name "Pen", price 2.5, quantity 3, id "A1", null details and tax 0 give
	 * "Pen||2.5||3.0||A1|| ||0.0".
	 */
	public final String serialize() {
		StringBuilder sb = new StringBuilder(name);
		sb.append("||").append(price)
			.append("||").append(quantity)
			.append("||").append(itemId)
			.append("||").append(additionalDetails)
			.append("||").append(tax);
		return sb.toString();
	}
}
