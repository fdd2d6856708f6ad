/*
 * Unchecked exception that always wraps a cause along with its message.
 */
package com.calvitra.exceptions;

public class GetCollectionsException extends RuntimeException{
    public GetCollectionsException(String message, Throwable cause){
        super(message, cause);
    }
}
