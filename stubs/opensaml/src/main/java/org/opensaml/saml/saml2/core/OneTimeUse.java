// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

public interface OneTimeUse {

    QName DEFAULT_ELEMENT_NAME = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "OneTimeUse", "saml2");
}
