// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package net.shibboleth.shared.xml;

public interface ParserPool {
}
