/*
 * Unchecked exception that always needs both a message and a cause.
 */
package com.calvitra.exceptions;

public class GetDocumentException extends RuntimeException{
    public GetDocumentException(String message, Throwable cause){ super(message, cause); }
}
