/*
 * Checked exception that can be created with or without a message, but never holds a cause.
 */
package com.calvitra.exceptions;

public class DocumentAnnotationException extends Exception{

    public DocumentAnnotationException() {
        super();
    }

    public DocumentAnnotationException(String message) {
        super(message);
    }
}
