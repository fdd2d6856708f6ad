/*
 * Checked exception with a no-argument constructor; callers recognise it by its type alone.
 */
package com.calvitra.exceptions;

public class ScanNotFoundException extends Exception {
    public ScanNotFoundException() {
        super("");
    }
}
