/*
 * EditorException subtype that passes the given message straight to its parent.
 */
package com.calvitra.exceptions;

public class PromptsException extends EditorException {

	public PromptsException(final String message) {
		super(message);
	}

}
