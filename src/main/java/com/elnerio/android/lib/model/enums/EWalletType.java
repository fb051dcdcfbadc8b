/*
 * Names are matched exactly and case-sensitively, so "CreditCard" matches, "CREDITCARD" makes
 * valueOf throw IllegalArgumentException, and renaming a constant breaks the match.
 */
package com.elnerio.android.lib.model.enums;

/**
 * Fund source types. Constant names are matched against the server's "fundSourceType" through
 * valueOf, and Qiwi's, Dwolla's and ELV's names are sent as they are.
 */
public enum EWalletType {
	CreditCard, PayPal, Klarna, Qiwi, Dwolla, ELV, CarrierBilling;

	/**
	 * Only credit cards can open a subscription (see cardsupport.SubscriptionTask).
	 */
	public final boolean supportsSubscription() {
		return this == CreditCard;
	}
}
