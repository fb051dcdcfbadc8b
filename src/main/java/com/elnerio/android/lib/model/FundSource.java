/*
 * Base type for every payment method. It holds the status, which defaults to PENDING, and the
 * numeric fund source id, and it declares the display getters and type hooks that the subclasses
 * fill in. Subclasses call super.loadFromJson first, so the id is read before their own fields.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.model.enums.EWalletType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FundSource implements Serializable {	
	private FundSourceStatus status;
	/**
	 * Stays 0 when the JSON lacks fundSourceId.
	 */
	private int fundSourceId;

	public abstract String getName();
	
	public abstract String getSubtitle();

	public abstract int getSmallIconRes();
	
	public abstract int getLargeIconRes();

	public FundSource() {
		super();
		status = FundSourceStatus.PENDING;
	}

	public abstract EWalletType getType();

	public abstract void resetType();

	public final FundSourceStatus getStatus() {
		return status;
	}

	public final void setStatus(FundSourceStatus status) {
		this.status = status;
	}

	public final int getFundSourceId() {
		return fundSourceId;
	}

	public final void setFundSourceId(int fundSourceId) {
		this.fundSourceId = fundSourceId;
	}
	
	public void loadFromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("fundSourceId")) {
				fundSourceId = jsonObject.getInt("fundSourceId");
			}
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}

	@Override
	public int hashCode() {
		return fundSourceId;
	}

	/**
	 * Two sources with the same id are equal even when they are different subclasses;
	 * CreditCardFundSource overrides this with its own rule.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof FundSource)){
			return false;
		}
		
		FundSource other = (FundSource)obj;
		
		if(fundSourceId == other.fundSourceId){
			return true;
		}
		
		return false;
	}
}
