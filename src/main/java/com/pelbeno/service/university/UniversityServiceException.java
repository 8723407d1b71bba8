/*
 * Service error carrying a short code string with the message and optional cause, passed to
 * AbstractPelbenoServiceException.
 */
package com.pelbeno.service.university;

import com.pelbeno.service.AbstractPelbenoServiceException;

public class UniversityServiceException extends AbstractPelbenoServiceException {

	private static final long serialVersionUID = 1L;


	public UniversityServiceException(String code, String message) {
		super(code, message);
	}

	public UniversityServiceException(String code, String message, Throwable cause) {
		super(code, message, cause);
	}

}
