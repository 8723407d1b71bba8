/*
 * A payment failure carrying a short code such as GEN_SECURE_PAY_URL beside its message. It is
 * unchecked, since the methods that throw it declare no throws clause.
 */
package com.pelbeno.service.payment;

import com.pelbeno.service.AbstractPelbenoServiceException;

public class PaymentServiceException extends AbstractPelbenoServiceException {

	private static final long serialVersionUID = 1L;

	public PaymentServiceException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
	
	public PaymentServiceException(String errorCode, String errorMessage, Throwable cause) {
        super(errorCode, errorMessage, cause);
    }
}
