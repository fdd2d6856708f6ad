/*
 * Unchecked exception carrying a message, so throwing methods need no throws clause.
 */
package com.calvitra.exceptions;

public class ScanRevisionNotAllowed extends RuntimeException {
    public ScanRevisionNotAllowed(String exceptionMessage) {
        super(exceptionMessage);
    }
}
