/*
 * Checked exception carrying only the message it is built with.
 */
package com.calvitra.exceptions;

public class OkHttpClientBuilderException extends Exception {
    public OkHttpClientBuilderException(String message) {
        super(message);
    }
}
