/*
 * Unchecked exception whose only constructor takes a message and a cause.
 */
package com.calvitra.exceptions;

public class FileImportException extends RuntimeException{

    public FileImportException(String message, Throwable cause){
        super(message, cause);
    }
}
