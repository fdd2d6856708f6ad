/*
 * Unchecked exception whose single constructor takes a message and a cause.
 */
package com.calvitra.exceptions;

public class GetFoldersException extends RuntimeException{

    public GetFoldersException(String message, Throwable cause){
        super(message, cause);
    }
}
