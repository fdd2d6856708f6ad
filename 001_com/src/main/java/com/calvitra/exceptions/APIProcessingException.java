/*
 * Checked ApiGetException subtype that only passes its message up, so handlers for ApiGetException
 * also catch it.
 */
package com.calvitra.exceptions;

public class APIProcessingException extends ApiGetException {

    public APIProcessingException(String message) {
        super(message);
    }

}
