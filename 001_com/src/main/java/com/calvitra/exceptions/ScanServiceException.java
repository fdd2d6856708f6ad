/*
 * Checked exception offering cause-only, message-only and message-plus-cause constructors,
 * matching the usual Exception forms.
 */
package com.calvitra.exceptions;

public class ScanServiceException extends Exception {

    public ScanServiceException(Exception e) {
        super(e);
    }

    public ScanServiceException(String string) {super(string);}

    public ScanServiceException(String string, Exception ex){super(string, ex);}
}
