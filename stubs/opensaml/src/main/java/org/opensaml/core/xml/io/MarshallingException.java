// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.core.xml.io;

public class MarshallingException extends Exception {
}
