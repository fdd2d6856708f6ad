/*
 * Checked exception for submit failures, built from a message, a message plus cause, or a fixed
 * default message when no arguments are given.
 */
package com.calvitra.exceptions;

public class ApiSubmitException extends Exception {

	public ApiSubmitException(String message, Exception e) {
		super(message, e);
	}

	public ApiSubmitException(String message) {
		super(message);
	}

    public ApiSubmitException() {
        super("Error submiting scan");
    }

}
