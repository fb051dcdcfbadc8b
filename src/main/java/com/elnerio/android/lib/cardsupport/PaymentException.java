package com.elnerio.android.lib.cardsupport;

import java.io.Serializable;

/**
 * Checked failure of a payment step, carrying a message or a cause.
 */
public final class PaymentException extends Exception implements Serializable {

	public PaymentException(String message) {
		super(message);
	}
	
	public PaymentException() {}
	
	public PaymentException(Exception e) {
		super(e);
	}
}
