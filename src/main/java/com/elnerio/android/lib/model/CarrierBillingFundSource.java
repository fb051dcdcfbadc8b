/*
 * Models a carrier billing fund source filled from JSON: SMS number, keyword, amount, currency and
 * billing type, plus a bitmap icon. Its name comes from the session's MOBILE_OPERATOR_NAME string
 * on each call rather than from the JSON. loadFromJson first lets FundSource read the shared id,
 * then reads the carrier fields, loads the icon and sets the type.
 */
package com.elnerio.android.lib.model;

import android.graphics.Bitmap;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.types.BillingType;
import com.elnerio.android.lib.model.enums.EWalletType;

import org.json.JSONException;
import org.json.JSONObject;

public final class CarrierBillingFundSource extends FundSource {

	private String smsNumber;
	private String keyword;
	private double amount;
	private String currency;
	private BillingType billingType;
	/**
	 * Starts as CarrierBilling, and resetType and loadFromJson both set it back to the same value.
	 */
	private EWalletType type = EWalletType.CarrierBilling;
	private Bitmap icon;

	@Override
	public final String getName() {
		return CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME");
	}

	@Override
	public final String getSubtitle() {
		return "";
	}
	
	@Override
	public final int getSmallIconRes() {
		// No drawable id is given here; the icon is the bitmap loaded in loadFromJson and read
		// through getIcon.
		return -1;
	}
	
	@Override
	public final int getLargeIconRes() {		
		return -1;
	}
	
	public final String getSmsNumber() {
		return smsNumber;
	}
	
	@Override
	public final EWalletType getType(){
		return type;
	}

	@Override
	public final void resetType() {
		type = EWalletType.CarrierBilling;
	}

	public final String getKeyword() {
		return keyword;
	}

	public final Bitmap getIcon() {
		return icon;
	}

	public final double getAmount() {
		return amount;
	}

	public final String getCurrency() {
		return currency;
	}
	
	@Override
	public final void loadFromJson(JSONObject jsonObject) {
		super.loadFromJson(jsonObject);
		try {

			if (!jsonObject.isNull("carrierBillingSmsNumber")) {
				smsNumber = jsonObject.getString("carrierBillingSmsNumber");
			}
			if (!jsonObject.isNull("carrierBillingKeyWord")) {
				keyword = jsonObject.getString("carrierBillingKeyWord");
			}
			// An absent or null amount leaves the default 0.0.
			if (!jsonObject.isNull("carrierBillingAmount")) {
				amount = jsonObject.getDouble("carrierBillingAmount");
			}
			if (!jsonObject.isNull("carrierBillingCurrency")) {
				currency = jsonObject.getString("carrierBillingCurrency");
			}
			// Only JSONException is wrapped below, so a name that BillingType.valueOf rejects
			// fails with its own exception.
			if (!jsonObject.isNull("carrierBillingType")) {
				billingType = BillingType.valueOf(jsonObject.getString("carrierBillingType"));
			}
			String operatorName = CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME");
			operatorName = operatorName.substring(0,1).toUpperCase() + operatorName.substring(1);
			icon = ResourceLoader.getBitmap(R.drawable.zooz_cards_carrier_billing);
			type = EWalletType.CarrierBilling;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}
	
}
