/*
 * Each constant is spelled exactly as the server's value, so a name lookup can find it.
 */
package com.elnerio.android.lib.model.enums;

/**
 * Payment states as the server names them in "paymentStatus".
 */
public enum PaymentStatus {
	Succeed, Pending, Failed, AuthorizationProcess, POSCanceled, TPCPending, UserRejected
}
