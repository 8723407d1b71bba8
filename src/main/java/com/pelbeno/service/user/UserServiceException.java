/*
 * Service-layer exception for user operations, carrying an error code and message, and optionally
 * a cause, through to the shared base exception.
 */
package com.pelbeno.service.user;

import com.pelbeno.service.AbstractPelbenoServiceException;

public class UserServiceException extends AbstractPelbenoServiceException {

    private static final long serialVersionUID = 1L;

    public UserServiceException(String errorCode, String errorMessage, Throwable cause) {
        super(errorCode, errorMessage, cause);
    }

    public UserServiceException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
