/*
 * Unchecked exception carrying only a message, so throwing methods need no throws clause.
 */
package com.calvitra.exceptions;

public class MaskedSecretRebindException extends RuntimeException {
    public MaskedSecretRebindException(String message) {
        super(message);
    }
}
