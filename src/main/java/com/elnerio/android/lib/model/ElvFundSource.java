/*
 * Models a bank account fund source labelled "ELV" that holds the account holder, account number,
 * bank number and bank country. loadFromJson lets FundSource read the id, then copies each bank
 * field whose JSON key is present and non-null, and finally sets the type. The JSON keys carry a
 * bank prefix that the field names drop, e.g. bankAccountHolder fills accountHolder.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.model.enums.EWalletType;

import org.json.JSONException;
import org.json.JSONObject;

public final class ElvFundSource extends FundSource {

	private String accountHolder;
	private String accountNumber;
	private String bankNumber;
	private String bankCountry;
	/**
	 * Unlike the carrier and Dwolla sources, this field has no initializer, so getType returns
	 * null until loadFromJson or resetType runs.
	 */
	private EWalletType type;
	
	@Override
	public final String getName() {
		return "ELV";
	}

	@Override
	public final String getSubtitle() {
		return "BankAccount";
	}
	
	@Override
	public final int getSmallIconRes() {
		return R.drawable.zooz_cards_elv_s;
	}
	
	@Override
	public final int getLargeIconRes() {		
		return R.drawable.zooz_cards_elv_l;
	}

	@Override
	public final EWalletType getType(){
		return type;
	}

	@Override
	public final void resetType() {
		type = EWalletType.ELV;
	}

	public final String getAccountHolder() {
		return accountHolder;
	}

	public final void setAccountHolder(String accountHolder) {
		this.accountHolder = accountHolder;
	}

	public final String getAccountNumber() {
		return accountNumber;
	}

	public final void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public final String getBankNumber() {
		return bankNumber;
	}

	public final void setBankNumber(String bankNumber) {
		this.bankNumber = bankNumber;
	}

	public final String getBankCountry() {
		return bankCountry;
	}

	public final void setBankCountry(String bankCountry) {
		this.bankCountry = bankCountry;
	}

	@Override
	public final void loadFromJson(JSONObject jsonObject) {
		super.loadFromJson(jsonObject);
		try {

			// Fields whose keys are missing keep whatever the setters stored before, so loading
			// can merge into an object filled in by hand.
			if (!jsonObject.isNull("bankAccountHolder")) {
				accountHolder = jsonObject.getString("bankAccountHolder");
			}
			if (!jsonObject.isNull("bankAccountNumber")) {
				accountNumber = jsonObject.getString("bankAccountNumber");
			}
			if (!jsonObject.isNull("bankCountry")) {
				bankCountry = jsonObject.getString("bankCountry");
			}
			if (!jsonObject.isNull("bankNumber")) {
				bankNumber = jsonObject.getString("bankNumber");
			}
			type = EWalletType.ELV;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}	
	}
	
}
