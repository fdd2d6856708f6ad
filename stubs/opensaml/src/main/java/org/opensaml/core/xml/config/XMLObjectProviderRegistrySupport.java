// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.core.xml.config;

import net.shibboleth.shared.xml.ParserPool;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.xml.XMLObjectBuilderFactory;

public final class XMLObjectProviderRegistrySupport {

    private XMLObjectProviderRegistrySupport() {
    }

    public static XMLObjectBuilderFactory getBuilderFactory() {
        return ConfigurationService.get(XMLObjectProviderRegistry.class).getBuilderFactory();
    }

    /** First call when a SAML response is read. */
    public static ParserPool getParserPool() {
        throw new UnsupportedOperationException("OpenSAML 5 is not available here");
    }
}
