/*
 * Checked exception built without a message or cause, so its type alone signals the parse failure.
 */
package com.calvitra.exceptions;

public class DocumentParseException extends Exception {


	public DocumentParseException() {
		super();
	}

}
