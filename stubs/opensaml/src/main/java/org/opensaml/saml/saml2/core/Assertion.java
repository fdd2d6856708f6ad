// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.saml.saml2.core;

public interface Assertion extends org.opensaml.xmlsec.signature.SignableXMLObject {
}
