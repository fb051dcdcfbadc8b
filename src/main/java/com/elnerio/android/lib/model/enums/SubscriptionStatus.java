/*
 * Lists three subscription states, each named exactly as the server's value.
 */
package com.elnerio.android.lib.model.enums;

/**
 * Subscription states as the server names them in "subscriptionStatus".
 */
public enum SubscriptionStatus {
	Valid, Pending, Canceled
}
