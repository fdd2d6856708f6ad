/*
 * Unchecked exception with a message and a cause; DocumentRagExceptionHandler answers it with HTTP
 * 400.
 */
package com.calvitra.exceptions;

public class DocumentRagApiServiceException extends RuntimeException{

    public DocumentRagApiServiceException(String message, Exception e) {
        super(message, e);
    }
}
