/*
 * Checked exception that carries just the message passed to its constructor.
 */
package com.calvitra.exceptions;

public class IntercomUserHashException extends Exception {

    public IntercomUserHashException(String message) {
        super(message);
    }
}
