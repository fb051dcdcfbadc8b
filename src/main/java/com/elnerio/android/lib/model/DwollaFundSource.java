/*
 * Models a Dwolla fund source. Its payer details (phone, email, name and address) are set only
 * through setters, while loadFromJson reads just the id and checkoutId. Name, subtitle and icons
 * are fixed constants. FundSource reads the id from the object as passed in, but checkoutId is
 * read after JsonUtil.unwrapResponse, so the two values may come from different levels of the
 * reply.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.model.enums.EWalletType;

import org.json.JSONException;
import org.json.JSONObject;

public final class DwollaFundSource extends FundSource {

	private String phone;
	private String email;
	private String firstName;
	private String lastName;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String checkoutId;
	/**
	 * Starts as Dwolla, and resetType and loadFromJson both set it back to the same value.
	 */
	private EWalletType type = EWalletType.Dwolla;

	public final void setPhone(String phone) {
		this.phone = phone;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public final void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final void setCity(String city) {
		this.city = city;
	}

	public final void setState(String state) {
		this.state = state;
	}

	public final void setZip(String zip) {
		this.zip = zip;
	}

	@Override
	public final EWalletType getType(){
		return type;
	}

	@Override
	public final void resetType() {
		type = EWalletType.Dwolla;
	}

	@Override
	public final String getName() {
		 return "Dwolla";
	}

	@Override
	public final String getSubtitle() {
		 return "Dwolla";
	}
	
	@Override
	public final int getSmallIconRes() {
		return R.drawable.zooz_cards_dwolla_s;
	}
	
	@Override
	public final int getLargeIconRes() {		
		return R.drawable.zooz_cards_dwolla_l;
	}
	
	public final void setCheckoutId(String checkoutId) {
		this.checkoutId = checkoutId;
	}

	@Override
	public final void loadFromJson(JSONObject jsonObject) {
		super.loadFromJson(jsonObject);
		try {
			// Replaces only the local reference; the caller's object and the earlier super call
			// are unaffected.
			jsonObject = JsonUtil.unwrapResponse(jsonObject);

			// An absent or null checkoutId keeps any value set earlier through setCheckoutId.
			if (!jsonObject.isNull("checkoutId")) {
				checkoutId = jsonObject.getString("checkoutId");
			}
			type = EWalletType.Dwolla;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}			
	}
	
}
