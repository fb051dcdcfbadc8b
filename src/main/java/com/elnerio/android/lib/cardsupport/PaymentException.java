package com.elnerio.android.lib.cardsupport;

import java.io.Serializable;

/**
 * Failure of a payment step, carrying a message or a cause. It is unchecked, so requests and
 * models throw it without declaring it.
 */
public final class PaymentException extends RuntimeException implements Serializable {

	public PaymentException(String message) {
		super(message);
	}
	
	public PaymentException() {}
	
	public PaymentException(Exception e) {
		super(e);
	}
}
