/*
 * Checked exception that takes a cause, a message, or both. With the cause-only form, the message
 * becomes the cause's string form.
 */
package com.calvitra.exceptions;

public class CreditCardServiceException extends Exception{

	public CreditCardServiceException(Exception e) {
		super(e);
	}

	public CreditCardServiceException(String message) {
		super(message);
	}

	public CreditCardServiceException(String message, Exception e) {
		super(message, e);

	}

}
