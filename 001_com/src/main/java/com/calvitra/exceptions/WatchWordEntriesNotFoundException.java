/*
 * Unchecked exception carrying a message, so throwing methods need no throws clause.
 */
package com.calvitra.exceptions;

public class WatchWordEntriesNotFoundException extends RuntimeException {
    public WatchWordEntriesNotFoundException(String message){
        super(message);
    }
}
