/*
 * Models a saved card: brand, expiry date, last four digits, holder name and extra data. Name,
 * subtitle and icons are derived from the card type and digits, so cardType must be set before
 * getName or the icon getters are called. Equality here ignores the fund source id and compares
 * last four digits and card type instead.
 */
package com.elnerio.android.lib.model;

import android.text.TextUtils;

import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.model.enums.EWalletType;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardFundSource extends FundSource implements Serializable {

	private CardType cardType;
	private Date validDate;
	private String lastFourDigits;
	private String cardHolderName;
	private String extraData;
	/**
	 * Null until resetType runs, which loadFromJson does at its end.
	 */
	private EWalletType type;
	

	public final String getLastFourDigits() {
		return lastFourDigits;
	}
	
	public final void setLastFourDigits(String lastFourDigits) {
		this.lastFourDigits = lastFourDigits;
	}
	
	public final CardType getCardType() {
		return cardType;
	}
	
	@Override
	public EWalletType getType(){
		return type;
	}

	@Override
	public void resetType(){
		type = EWalletType.CreditCard;
	}
	
	public final void setCardType(CardType cardType) {
		this.cardType = cardType;
	}
	
	public final Date getValidDate() {
		return validDate;
	}
	
	public final void setValidDate(Date validDate) {
		this.validDate = validDate;
	}
	
	public String getCardHolderName() {
		return cardHolderName;
	}
	
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}
	
	@Override
	public final String getName() {
		return cardType.name();
	}
	
	@Override
	public final String getSubtitle() {
		return lastFourDigits;
	}
	
	@Override
	public final int getSmallIconRes() {
		return cardType.smallIconRes;
	}
	
	@Override
	public final int getLargeIconRes() {		
		// Reads the package-private CardType field directly because CardType offers no getter for
		// the large icon.
		return cardType.largeIconRes;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	@Override
	public final void loadFromJson(JSONObject jsonObject) {
		super.loadFromJson(jsonObject);
		try {

			if (!jsonObject.isNull("cardHolderName")) {
				cardHolderName = jsonObject.getString("cardHolderName");
			}
			if (!jsonObject.isNull("validDate")) {
				// The JSON value is read as milliseconds since the epoch.
				validDate = new Date(jsonObject.getLong("validDate"));
			}
			if (!jsonObject.isNull("lastFourDigits")) {
				lastFourDigits = jsonObject.getString("lastFourDigits");
			}
			if (!jsonObject.isNull("subtype")) {
				// The subtype must match a CardType constant name exactly, e.g. "VISA" or
				// "MasterCard"; the IllegalArgumentException from valueOf is not caught here.
				cardType = CardType.valueOf(jsonObject.getString("subtype"));
			}
			resetType();
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}	
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof CreditCardFundSource)){
			return false;
		}
		
		CreditCardFundSource other = (CreditCardFundSource)obj;
		
		// TextUtils.equals treats two null digit strings as equal, so two cards with null digits
		// and the same type compare equal.
		if(TextUtils.equals(other.lastFourDigits, lastFourDigits) && other.cardType == cardType){
			return true;
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only the digits, which stays consistent with equals because equal cards share
		// lastFourDigits.
		return lastFourDigits == null ? 0 : lastFourDigits.hashCode();
	}
}
