/*
 * Models a Klarna fund source that holds only klarnaPno beside the shared id. Name and subtitle
 * are both the constant "Klarna", and the icons are fixed drawables.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.model.enums.EWalletType;

import org.json.JSONException;
import org.json.JSONObject;

public final class KlarnaFundSource extends FundSource {

	private String klarnaPno;
	/**
	 * No initializer, so getType returns null until loadFromJson or resetType sets it to Klarna.
	 */
	private EWalletType type;
	
	@Override
	public final String getName() {
		return "Klarna";
	}

	@Override
	public final String getSubtitle() {
		return "Klarna";
	}
	
	@Override
	public final EWalletType getType(){
		return type;
	}

	@Override
	public final void resetType() {
		type = EWalletType.Klarna;
	}

	@Override
	public final int getSmallIconRes() {
		return R.drawable.zooz_cards_klarna_s;
	}
	
	@Override
	public final int getLargeIconRes() {		
		return R.drawable.zooz_cards_klarna_l;
	}

	public final String getKlarnaPno() {
		return klarnaPno;
	}

	public final void setKlarnaPno(String klarnaPno) {
		this.klarnaPno = klarnaPno;
	}

	@Override
	public final void loadFromJson(JSONObject jsonObject) {
		super.loadFromJson(jsonObject);
		try {
			// A missing or null key leaves any value set through setKlarnaPno.
			if (!jsonObject.isNull("klarnaPno")) {
				klarnaPno = jsonObject.getString("klarnaPno");
			}
			type = EWalletType.Klarna;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}
}
