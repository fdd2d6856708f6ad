/*
 * Checked exception that carries only the message given at construction.
 */
package com.calvitra.exceptions;

public class WatchWordEditorLockException extends Exception{

    public WatchWordEditorLockException(String message){
        super(message);
    }

}
