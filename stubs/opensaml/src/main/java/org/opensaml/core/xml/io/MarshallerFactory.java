// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.core.xml.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class MarshallerFactory {

    private final Map<QName, Marshaller> marshallers = new ConcurrentHashMap<>();

    public Marshaller getMarshaller(QName name) {
        return marshallers.get(name);
    }

    public void registerMarshaller(QName name, Marshaller marshaller) {
        marshallers.put(name, marshaller);
    }
}
