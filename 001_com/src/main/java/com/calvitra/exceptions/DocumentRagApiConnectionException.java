/*
 * Unchecked exception with a message and a cause; DocumentRagExceptionHandler answers it with HTTP
 * 503.
 */
package com.calvitra.exceptions;

public class DocumentRagApiConnectionException extends RuntimeException{

    public DocumentRagApiConnectionException(String message, Exception e) {
        super(message, e);
    }
}
