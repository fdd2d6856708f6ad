// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.saml.saml2.core.impl;

import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.saml.saml2.core.AuthnRequest;

public class AuthnRequestBuilder implements XMLObjectBuilder<AuthnRequest> {

    /** First call when a SAML authentication request is made. */
    public AuthnRequest buildObject() {
        throw new UnsupportedOperationException("OpenSAML 5 is not available here");
    }
}
