/*
 * Subclass of Spring Security's AuthenticationException, so throwing it during authentication
 * routes to the configured failure handling with the given explanation.
 */
package com.calvitra.exceptions;

import org.springframework.security.core.AuthenticationException;

public class LicenseExpiredException extends AuthenticationException {
    public LicenseExpiredException(String explanation) {
        super(explanation);
    }
}
