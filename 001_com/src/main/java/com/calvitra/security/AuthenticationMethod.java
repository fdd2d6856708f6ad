package com.calvitra.security;

/**
 * Enum representing available authentication methods
 */
public enum AuthenticationMethod {
    FORM_LOGIN,
    SAML2
}
