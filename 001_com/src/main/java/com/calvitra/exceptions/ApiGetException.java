/*
 * Checked base exception holding only a message, extended by the cancel, parse and processing
 * exceptions.
 */
package com.calvitra.exceptions;

public class ApiGetException extends Exception {

    public ApiGetException(String message) {
        super(message);
    }

}
