/*
 * ApiGetException subtype that carries only a message; the unused warning is suppressed for the
 * class.
 */
package com.calvitra.exceptions;

@SuppressWarnings("unused")
public class ApiCouldNotParseException extends ApiGetException {

	public ApiCouldNotParseException(String message) {
		super(message);
	}


}
