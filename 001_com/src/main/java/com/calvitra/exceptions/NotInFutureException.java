/*
 * Checked exception that takes a custom message, or falls back to a default stating that the date
 * is not in the future.
 */
package com.calvitra.exceptions;

public class NotInFutureException extends Exception{
    public NotInFutureException(String message) {
        super(message);
    }

    public NotInFutureException() {
        super("Date is not in future.");
    }
}
