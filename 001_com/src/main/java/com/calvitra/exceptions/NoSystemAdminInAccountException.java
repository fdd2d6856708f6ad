/*
 * AuthenticationException subtype built without arguments, so Spring Security failure handling can
 * branch on its type.
 */
package com.calvitra.exceptions;

import org.springframework.security.core.AuthenticationException;

public class NoSystemAdminInAccountException extends AuthenticationException {

    public NoSystemAdminInAccountException() { super(""); }
}
