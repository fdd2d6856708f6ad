/*
 * Checked exception that takes a cause, a message, or both. With the cause-only form, the message
 * is taken from the cause's string form.
 */
package com.calvitra.exceptions;

public class DocumentServiceException extends Exception{

    public DocumentServiceException(Exception e) {
        super(e);
    }

    public DocumentServiceException(String message) {
        super(message);
    }

    public DocumentServiceException(String message, Exception e) {
        super(message, e);
    }

}
