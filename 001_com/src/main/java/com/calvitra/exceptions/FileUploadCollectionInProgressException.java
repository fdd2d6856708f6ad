/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.calvitra.exceptions;

public class FileUploadCollectionInProgressException extends RuntimeException{
    public FileUploadCollectionInProgressException(String message){
        super(message);
    }
}
