/*
 * EditorException subtype that passes the given message straight to its parent.
 */
package com.calvitra.exceptions;

public class WatchwordsException extends EditorException {

	public WatchwordsException(final String message) {
		super(message);
	}
}
