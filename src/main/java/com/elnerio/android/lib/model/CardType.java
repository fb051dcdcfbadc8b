/*
 * Lists the card brands the library knows, each tied to a small and a large drawable resource for
 * its icon. CreditCardFundSource picks a constant by matching the JSON subtype exactly against
 * these names.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.R;

public enum CardType {
	VISA(R.drawable.zooz_cards_visa_s, R.drawable.zooz_cards_visa_l),
	MasterCard(R.drawable.zooz_cards_mastercard_s, R.drawable.zooz_cards_mastercard_l),
	AmericanExpress(R.drawable.zooz_cards_americanexpress_s, R.drawable.zooz_cards_americanexpress_l),
	Discover(R.drawable.zooz_cards_discover_s, R.drawable.zooz_cards_discover_l),
	Diners(R.drawable.zooz_cards_diners_s, R.drawable.zooz_cards_diners_l),
	JCB(R.drawable.zooz_cards_jcb_s, R.drawable.zooz_cards_jcb_l),
	Other(R.drawable.zooz_cards_other_s, R.drawable.zooz_cards_other_l),
	/**
	 * Shares the Visa drawables, so its icons look the same as those of VISA; LeumiMasterCard does
	 * the same with the MasterCard drawables.
	 */
	LeumiVisa(R.drawable.zooz_cards_visa_s, R.drawable.zooz_cards_visa_l),
	LeumiMasterCard(R.drawable.zooz_cards_mastercard_s, R.drawable.zooz_cards_mastercard_l),
	UnionPay(R.drawable.zooz_cards_unionpay_s, R.drawable.zooz_cards_unionpay_l);
	
	int smallIconRes;
	int largeIconRes;
	
	private CardType(int smallIconRes, int largeIconRes) {
		this.smallIconRes = smallIconRes;
		this.largeIconRes = largeIconRes;
	}
	
	public final int getSmallIconRes() {
		return smallIconRes;
	}
}
