/*
 * Storage error with a string code such as ACCESS_DENIED or UPLOAD_FAILED, a message and optional
 * cause; it is unchecked, as the methods throwing it show.
 */
package com.pelbeno.service.storage;

import com.pelbeno.service.AbstractPelbenoServiceException;

public class StorageServiceException extends AbstractPelbenoServiceException {

	private static final long serialVersionUID = 1L;
	public StorageServiceException(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public StorageServiceException(String errorCode, String errorMessage, Throwable cause) {
		super(errorCode, errorMessage, cause);
	}
}
