/*
 * Checked exception that carries only the message given at construction.
 */
package com.calvitra.exceptions;

public class ScanFailedException extends Exception {
    public ScanFailedException(String message) {
        super(message);
    }
}
