/*
 * Turns a successful SAML authentication into the application's own authentication.
 */
package com.calvitra.security.saml;

import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

public interface SAMLAuthenticationConverter {

    Authentication convert(Saml2Authentication saml2Authentication);
}
