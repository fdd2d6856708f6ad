/*
 * Unchecked exception that always pairs a message with a cause.
 */
package com.calvitra.exceptions;

public class GetSitesException extends RuntimeException{
    public GetSitesException(String message, Throwable cause){
        super(message, cause);
    }
}
