/*
 * Unchecked exception built only from a message and a cause.
 */
package com.calvitra.exceptions;

public class GetFilesException extends RuntimeException{
    public GetFilesException(String message, Throwable cause){
        super(message, cause);
    }
}
