/*
 * Unchecked exception that always requires both a message and a cause.
 */
package com.calvitra.exceptions;

public class FileHashCheckerException extends RuntimeException{

    public FileHashCheckerException(String message, Throwable cause){
        super(message, cause);
    }
}
