/*
 * Ordinals index the digit-length tables in CardNumberUtils and CardNumberFormatter, so the order
 * of constants must stay.
 */
package com.ixrerex.netswipe.sdk.enums;

/**
 * Card brands the scanner knows. The name is sent in intents and read back with valueOf.
 */
public enum CreditCardType {
	VISA, MASTER_CARD, AMERICAN_EXPRESS, DINERS_CLUB, DISCOVER, CHINA_UNIONPAY, JCB, UNKNOWN
}
