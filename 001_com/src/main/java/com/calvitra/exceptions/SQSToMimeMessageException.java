/*
 * Checked exception built either from a wrapped cause or from a plain message.
 */
package com.calvitra.exceptions;

public class SQSToMimeMessageException extends Exception {

    public SQSToMimeMessageException(Exception e) {
        super(e);
    }
    public SQSToMimeMessageException(String str) {super(str);}
}
