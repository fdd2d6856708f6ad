/*
 * Unchecked exception whose only constructor takes both a message and the underlying exception as
 * its cause.
 */
package com.calvitra.exceptions;

public class PinSiteException extends RuntimeException {

    public PinSiteException(String string, Exception ex){super(string, ex);}

}
