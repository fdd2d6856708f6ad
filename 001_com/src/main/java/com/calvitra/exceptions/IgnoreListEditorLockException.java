/*
 * Checked exception that carries only a message and no cause.
 */
package com.calvitra.exceptions;

public class IgnoreListEditorLockException extends Exception{

	public IgnoreListEditorLockException(String message) {
		super(message);
	}

}
