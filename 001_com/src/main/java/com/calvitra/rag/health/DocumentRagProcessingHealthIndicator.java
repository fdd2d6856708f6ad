/*
 * Reports a health status from two meters in the registry qualified "documentRagMetric": the
 * cumulative count of the file.processing.failed counter and the current value of the
 * file.processing.queue.size gauge. Both values appear as details whatever the status. The status
 * goes down once failures pass the threshold, and any exception while reading the meters also
 * yields down, carrying that exception.
 */
package com.calvitra.rag.health;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Component;

@Component
public class DocumentRagProcessingHealthIndicator implements HealthIndicator {

    private final MeterRegistry meterRegistry;

    public DocumentRagProcessingHealthIndicator(@Qualifier("documentRagMetric")
                                                final MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public Health health() {
        try {
            // counter() creates the counter if it is absent, so this reads 0 before any failure is
            // recorded rather than failing; the cast drops any fraction of the double count.
            final long failedCount = (long) this.meterRegistry.counter(
                    "file.processing.failed").count();

            // Read the value of the registered queue size gauge, if any
            final Gauge queueGauge = this.meterRegistry.find("file.processing.queue.size").gauge();
            // The gauge only exists after DocumentRagMetricsService.registerQueueSizeGauge has
            // run, so until then queueSize is reported as 0.0.
            final double queueSize = queueGauge != null ? queueGauge.value() : 0.0;

            // Determine health status based on thresholds
            Health.Builder status = Health.up();

            // The test is strict, so 100 failures stays up and 101 goes down; a counter only
            // increases, so once down this stays down for the life of the registry.
            if (failedCount > 100) {
                status = Health.down();
            }

            return status
                    .withDetail("queueSize", queueSize)
                    .withDetail("failedCount", failedCount)
                    .build();

        } catch (final Exception e) {
            return Health.down()
                    .withException(e)
                    .build();
        }
    }
}
