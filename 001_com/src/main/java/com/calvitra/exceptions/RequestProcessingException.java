/*
 * Unchecked exception that keeps a message together with its Throwable cause.
 */
package com.calvitra.exceptions;

public class RequestProcessingException extends RuntimeException {
    public RequestProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
