/*
 * Supplies current metrics as a snapshot object or a JSON string.
 */
package com.vmware.o11n.controlcenter.metrics;

import java.io.IOException;

public interface MetricCollector {
    MetricSnapshot getMetrics() throws IOException;

    String getMetricsAsJsonString() throws IOException;
}
