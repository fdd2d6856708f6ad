package com.vmware.o11n.controlcenter.metrics;

import java.util.Map;

/**
 * The server's metrics at one moment: attribute values per metric name.
 */
public class MetricSnapshot {
    private final long timestamp;
    private final Map<String, Map<String, Object>> metrics;

    public MetricSnapshot(long timestamp, Map<String, Map<String, Object>> metrics) {
        this.timestamp = timestamp;
        this.metrics = metrics;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Map<String, Object>> getMetrics() {
        return metrics;
    }
}
