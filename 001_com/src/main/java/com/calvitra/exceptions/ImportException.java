/*
 * Checked exception whose only state is the message text the caller supplies.
 */
package com.calvitra.exceptions;

public class ImportException extends Exception {
    public ImportException(String message) {
        super(message);
    }
}
