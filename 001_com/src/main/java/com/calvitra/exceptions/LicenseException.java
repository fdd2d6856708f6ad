/*
 * Checked exception for a license that cannot be read, verified or applied.
 */
package com.calvitra.exceptions;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(Exception cause) {
        super(cause);
    }

    public LicenseException(String message, Exception cause) {
        super(message, cause);
    }
}
