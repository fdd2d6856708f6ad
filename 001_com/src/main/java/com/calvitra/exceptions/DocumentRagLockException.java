/*
 * Unchecked exception that carries only a message.
 */
package com.calvitra.exceptions;

public class DocumentRagLockException extends RuntimeException{
    public DocumentRagLockException(String message){ super(message); }
}
