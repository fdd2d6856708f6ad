// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.xmlsec.signature;

public interface SignableXMLObject extends org.opensaml.core.xml.XMLObject {
}
