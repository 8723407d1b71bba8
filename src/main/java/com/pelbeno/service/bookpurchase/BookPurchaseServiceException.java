/*
 * Book purchase failure that carries an error code and a message, optionally with a cause. Both
 * constructors hand everything to the abstract service exception base.
 */
package com.pelbeno.service.bookpurchase;

import com.pelbeno.service.AbstractPelbenoServiceException;

public class BookPurchaseServiceException extends AbstractPelbenoServiceException {

    private static final long serialVersionUID = 1L;

    public BookPurchaseServiceException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public BookPurchaseServiceException(String errorCode, String errorMessage, Throwable cause) {
        super(errorCode, errorMessage, cause);
    }
}
