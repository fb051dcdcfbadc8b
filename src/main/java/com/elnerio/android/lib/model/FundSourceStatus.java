/*
 * Lists the three states a fund source can be in.
 */
package com.elnerio.android.lib.model;

public enum FundSourceStatus {
	PENDING, APPROVED, INACTIVE
}
