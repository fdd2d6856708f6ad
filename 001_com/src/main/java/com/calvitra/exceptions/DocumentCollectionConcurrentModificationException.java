/*
 * Unchecked exception with a message and an optional cause, so it can cross methods without throws
 * clauses and still keep the underlying error.
 */
package com.calvitra.exceptions;

public class DocumentCollectionConcurrentModificationException extends RuntimeException{

    public DocumentCollectionConcurrentModificationException(String message) {
        super(message);
    }

    public DocumentCollectionConcurrentModificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
