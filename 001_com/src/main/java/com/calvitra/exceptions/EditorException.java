/*
 * Unchecked exception that carries only a message, so callers need no throws clause.
 */
package com.calvitra.exceptions;

public class EditorException extends RuntimeException {
	
	public EditorException(String message) {
		super(message);
	}

}
