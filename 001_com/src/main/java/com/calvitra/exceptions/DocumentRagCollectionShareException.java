/*
 * Checked exception for collection sharing that takes a message, a message plus cause, or just a
 * cause. In the cause-only form, the message is the cause's string form.
 */
package com.calvitra.exceptions;

public class DocumentRagCollectionShareException extends Exception {
    public DocumentRagCollectionShareException(String message) {
        super(message);
    }

    public DocumentRagCollectionShareException(String message, Exception causingException) {
        super(message,causingException);
    }

    public DocumentRagCollectionShareException(Exception causingException) {
        super(causingException);
    }
}
