/*
 * Checked exception with an empty message; catching its type is the only way to identify the case.
 */
package com.calvitra.exceptions;

public class AccountDoesNotExistException extends Exception{

	public AccountDoesNotExistException()  {
		super("");
	}
	
}
