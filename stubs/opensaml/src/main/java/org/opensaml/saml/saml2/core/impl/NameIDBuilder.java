// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.saml.saml2.core.impl;

import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.saml.saml2.core.NameID;

public class NameIDBuilder implements XMLObjectBuilder<NameID> {
}
