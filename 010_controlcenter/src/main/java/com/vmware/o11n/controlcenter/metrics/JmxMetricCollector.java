/*
 * Collects all metric MBeans in one JMX domain into a snapshot of attribute maps keyed by metric
 * name, and can render that snapshot as JSON. Each getMetrics call queries the MBeans afresh,
 * reads all their attributes, and stamps the result with the time the reads finished.
 */
package com.vmware.o11n.controlcenter.metrics;

import com.vmware.o11n.controlcenter.init.CustomMapper;
import com.vmware.o11n.controlcenter.jmx.VcoServerConnectionProvider;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads the metrics the server's metric registry publishes over JMX (one MBean per metric, named
 * domain:name=metric) through the vco-server JMX connection.
 */
public class JmxMetricCollector implements MetricCollector {

    @Autowired
    private VcoServerConnectionProvider connectionProvider;

    private final CustomMapper mapper = new CustomMapper();

    /**
     * JMX domain the server's metric registry reports into.
     */
    private String domain = "metrics";

    @Override
    public MetricSnapshot getMetrics() throws IOException {
        MBeanServerConnection con = connectionProvider.getServerJmxConnection();
        // A TreeMap keeps the metrics sorted by name in the snapshot.
        Map<String, Map<String, Object>> metrics = new TreeMap<String, Map<String, Object>>();
        try {
            // "domain:*" matches every MBean in the domain, whatever its key properties.
            for (ObjectName name : con.queryNames(new ObjectName(domain + ":*"), null)) {
                // The attribute names are gathered first so all values are fetched in a single
                // getAttributes call per MBean.
                MBeanAttributeInfo[] attrs = con.getMBeanInfo(name).getAttributes();
                String[] attributeNames = new String[attrs.length];
                for (int i = 0; i < attrs.length; i++) {
                    attributeNames[i] = attrs[i].getName();
                }
                Map<String, Object> values = new LinkedHashMap<String, Object>();
                // Under JMX, the returned list holds only the attributes that could be read, so an
                // unreadable one is left out rather than set to null.
                for (Attribute attr : con.getAttributes(name, attributeNames).asList()) {
                    values.put(attr.getName(), attr.getValue());
                }
                // Keyed by the MBean's "name" property. Two MBeans with the same name overwrite
                // each other, and one without the property goes under null.
                metrics.put(name.getKeyProperty("name"), values);
            }
        } catch (JMException e) {
            // JMX errors are wrapped in IOException, the one failure type callers must handle.
            throw new IOException(e);
        }
        return new MetricSnapshot(System.currentTimeMillis(), metrics);
    }

    @Override
    public String getMetricsAsJsonString() throws IOException {
        // Performs a full getMetrics read for each call.
        return mapper.writeValueAsString(getMetrics());
    }

    /**
     * Takes effect on the next getMetrics call, which builds its query pattern from this value.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }
}
