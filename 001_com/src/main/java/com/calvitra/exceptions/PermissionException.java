/*
 * Checked exception with a no-argument constructor; callers recognise it by its type alone.
 */
package com.calvitra.exceptions;

public class PermissionException extends Exception{

    public PermissionException() {
        super("");
    }
}
