// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.core.xml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class XMLObjectBuilderFactory {

    private final Map<QName, XMLObjectBuilder<?>> builders = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends XMLObject> XMLObjectBuilder<T> getBuilder(QName name) {
        return (XMLObjectBuilder<T>) builders.get(name);
    }

    public void registerBuilder(QName name, XMLObjectBuilder<?> builder) {
        builders.put(name, builder);
    }
}
