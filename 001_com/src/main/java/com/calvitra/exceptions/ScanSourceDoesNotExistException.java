/*
 * Checked exception that stores its text in the package-visible final field msg.
 */
package com.calvitra.exceptions;

public class ScanSourceDoesNotExistException extends Exception {

    final String msg;

    public ScanSourceDoesNotExistException(String msg){
        super(msg);
        this.msg = msg;
    }
}
