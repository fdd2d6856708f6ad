/*
 * Unchecked wrapper around a checked Exception, letting it pass through methods that declare none.
 */
package com.calvitra.exceptions;

public class OnFileUploadReadToAssembleException extends RuntimeException {

    public OnFileUploadReadToAssembleException(Exception ex) { super(ex); }
}
