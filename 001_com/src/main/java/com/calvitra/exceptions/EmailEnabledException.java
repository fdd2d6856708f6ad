/*
 * Checked exception whose message is always empty; only its type matters.
 */
package com.calvitra.exceptions;

public class EmailEnabledException extends Exception{
    public EmailEnabledException() {
        super("");
    }
}
