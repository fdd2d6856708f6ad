/*
 * Checked exception with an empty message, so callers tell the case apart by its type alone.
 */
package com.calvitra.exceptions;

public class AccountAlreadyExistsException extends Exception{

	public AccountAlreadyExistsException() {
		super("");
	}

}
