/*
 * Checked exception whose message is always empty, so only its type carries meaning.
 */
package com.calvitra.exceptions;

public class AccountExpiredException extends Exception{

	public AccountExpiredException() {
		super("");
	}

}
