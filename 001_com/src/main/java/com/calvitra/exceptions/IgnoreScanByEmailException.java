/*
 * Checked exception with an empty message; callers act on its type alone.
 */
package com.calvitra.exceptions;

public class IgnoreScanByEmailException extends Exception {
    public IgnoreScanByEmailException() {
        super("");
    }
}
