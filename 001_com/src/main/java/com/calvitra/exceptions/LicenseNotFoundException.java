/*
 * Checked exception that carries only the message given at construction.
 */
package com.calvitra.exceptions;

public class LicenseNotFoundException extends Exception{
    public LicenseNotFoundException(String message) {
        super(message);
    }
}
