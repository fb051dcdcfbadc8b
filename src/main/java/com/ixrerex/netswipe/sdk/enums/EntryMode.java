/*
 * Lists the scan steps in order, from not started through scanning to entering card details.
 */
package com.ixrerex.netswipe.sdk.enums;

/**
 * The scan step: how far the user got and how the card details are entered.
 */
public enum EntryMode {
	NOT_STARTED, SCANNING, ENTER_CARD_DETAILS_SCANNED, ENTER_CARD_DETAILS_MANUALLY
}
