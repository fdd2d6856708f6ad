// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.core.xml.config;

import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.io.MarshallerFactory;

public class XMLObjectProviderRegistry {

    private final XMLObjectBuilderFactory builderFactory = new XMLObjectBuilderFactory();

    private final MarshallerFactory marshallerFactory = new MarshallerFactory();

    public XMLObjectBuilderFactory getBuilderFactory() {
        return builderFactory;
    }

    public MarshallerFactory getMarshallerFactory() {
        return marshallerFactory;
    }
}
