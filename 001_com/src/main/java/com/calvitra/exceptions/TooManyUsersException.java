/*
 * Checked exception with a no-argument constructor; callers recognise it by its type alone.
 */
package com.calvitra.exceptions;

public class TooManyUsersException extends Exception{
    public TooManyUsersException(){
        super("");
    }
}
