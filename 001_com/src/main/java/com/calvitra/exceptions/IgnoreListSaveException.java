/*
 * Checked exception whose only constructor takes a message.
 */
package com.calvitra.exceptions;

public class IgnoreListSaveException extends Exception {

	public IgnoreListSaveException(String message) {
		super(message);
	}

}
