/*
 * Defines SMS as the one carrier billing kind.
 */
package com.elnerio.android.lib.model.types;

/**
 * How a carrier bills, as the server names it in "carrierBillingType".
 */
public enum BillingType {
	SMS
}
