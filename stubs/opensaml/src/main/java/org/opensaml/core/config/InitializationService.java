// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.core.config;

import org.opensaml.core.xml.config.XMLObjectProviderRegistry;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnRequestMarshaller;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;

public final class InitializationService {

    private InitializationService() {
    }

    /** Registers only the builders and the marshaller Spring Security's SAML request resolver looks up when created. */
    public static void initialize() {
        // Unlike OpenSAML, which runs each initializer found through ServiceLoader, this stub
        // fills one registry by hand, so any other element name gets a null builder.
        XMLObjectProviderRegistry registry = new XMLObjectProviderRegistry();
        registry.getBuilderFactory().registerBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME, new AuthnRequestBuilder());
        registry.getBuilderFactory().registerBuilder(Issuer.DEFAULT_ELEMENT_NAME, new IssuerBuilder());
        registry.getBuilderFactory().registerBuilder(NameID.DEFAULT_ELEMENT_NAME, new NameIDBuilder());
        registry.getBuilderFactory().registerBuilder(NameIDPolicy.DEFAULT_ELEMENT_NAME, new NameIDPolicyBuilder());
        registry.getMarshallerFactory().registerMarshaller(AuthnRequest.DEFAULT_ELEMENT_NAME, new AuthnRequestMarshaller());
        ConfigurationService.register(XMLObjectProviderRegistry.class, registry);
    }
}
