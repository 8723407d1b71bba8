/*
 * Analytics-specific service exception carrying an error code and message, with or without a
 * cause, all passed straight to AbstractPelbenoServiceException.
 */
package com.pelbeno.service.analytics;

import com.pelbeno.service.AbstractPelbenoServiceException;

public class AnalyticsServiceException extends AbstractPelbenoServiceException{
	
	private static final long serialVersionUID = 1L;

	public AnalyticsServiceException(String errorCode, String errorMessage, Throwable cause){
		super(errorCode, errorMessage, cause);
	}
	
	public AnalyticsServiceException(String errorCode, String errorMessage){
		super(errorCode, errorMessage);
	}	
}
