// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;

public interface Issuer extends XMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer", "saml2");
}
