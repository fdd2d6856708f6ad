/*
 * Checked exception with an empty message, so its type alone identifies the case.
 */
package com.calvitra.exceptions;

public class DuplicateDomainException extends Exception{

	public DuplicateDomainException() {
		super("");
	}

}
