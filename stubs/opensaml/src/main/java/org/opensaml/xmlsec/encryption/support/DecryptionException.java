// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.xmlsec.encryption.support;

public class DecryptionException extends org.opensaml.security.SecurityException {
}
