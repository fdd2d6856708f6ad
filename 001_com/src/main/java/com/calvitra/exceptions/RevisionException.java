/*
 * Checked exception with a no-argument constructor; callers recognise it by its type alone.
 */
package com.calvitra.exceptions;

public class RevisionException extends Exception {
    public RevisionException() {
        super("");
    }
}
