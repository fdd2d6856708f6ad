/*
 * Checked exception that keeps both a message and the Throwable that caused it.
 */
package com.calvitra.exceptions;

public class UnexpectedScanException extends Exception {
    public UnexpectedScanException(String exceptionMessage, Throwable cause) {
        super(exceptionMessage, cause);
    }
}
