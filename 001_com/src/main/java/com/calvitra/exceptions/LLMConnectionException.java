/*
 * Unchecked exception pairing a message with its underlying cause, so throwers need no throws
 * clause.
 */
package com.calvitra.exceptions;

public class LLMConnectionException extends RuntimeException {
    public LLMConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
