/*
 * Checked exception that carries only the message given at construction.
 */
package com.calvitra.exceptions;

public class PasswordEncryptionException extends Exception {
    public PasswordEncryptionException(String message) {
        super(message);
    }
}
