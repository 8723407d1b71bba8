package com.pelbeno.security;

/**
 * Signals a miSessionCookie browser cookie that does not match a valid session.
 */
public class InvalidSessionCookieException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public InvalidSessionCookieException() {
	}

	public InvalidSessionCookieException(final String text) {
		super(text);
	}
}
