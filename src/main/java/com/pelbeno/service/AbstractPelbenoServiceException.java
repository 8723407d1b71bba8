package com.pelbeno.service;

/**
 * Unchecked superclass of the service exceptions. Each carries a short error code, such as
 * "EMAIL_TAKEN", next to the message.
 */
public abstract class AbstractPelbenoServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public AbstractPelbenoServiceException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public AbstractPelbenoServiceException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
