/*
 * Unchecked Spring Security AuthenticationException with an empty message, so it can be thrown
 * wherever authentication failures are expected.
 */
package com.calvitra.exceptions;

import org.springframework.security.core.AuthenticationException;

public class AccountMaxedException extends AuthenticationException {

	public AccountMaxedException() {
		super("");
	}

}
