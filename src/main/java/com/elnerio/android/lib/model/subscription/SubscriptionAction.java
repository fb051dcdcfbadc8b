/*
 * Lists the three requests a host can make about a subscription.
 */
package com.elnerio.android.lib.model.subscription;

/**
 * Value of the ZOOZ_SUBSCRIPTION_ACTION extra: open a new subscription, or check or cancel an
 * existing one.
 */
public enum SubscriptionAction {
	open, check, cancel
}
