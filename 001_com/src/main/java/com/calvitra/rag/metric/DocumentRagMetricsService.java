/*
 * Records document-processing metrics in the registry qualified "documentRagMetric". The completed
 * and failed counters and the duration timer are registered once at construction and held in
 * fields. The status, error, size and cleanup meters are looked up or created in the registry on
 * each call. The failed counter is the same meter DocumentRagProcessingHealthIndicator reads, so
 * incrementFailedFiles drives its down threshold.
 */
package com.calvitra.rag.metric;

import com.calvitra.rag.domain.DocumentRagProcessingStatus;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DocumentRagMetricsService {

    private final MeterRegistry meterRegistry;
    private final Counter processedFilesCounter;
    private final Counter failedFilesCounter;
    private final Timer processingTimer;

    // Constructor injection
    public DocumentRagMetricsService(@Qualifier("documentRagMetric")
                                     final MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
        // Registering in the constructor makes these meters exist at zero as soon as the bean is
        // created, so readers such as the health check see 0 instead of a missing meter.
        this.processedFilesCounter = this.createProcessedFilesCounter();
        this.failedFilesCounter = this.createFailedFilesCounter();
        this.processingTimer = this.createProcessingTimer();
    }

    private Counter createProcessedFilesCounter() {
        return Counter.builder("file.processing.completed")
                .description("Number of successfully processed files")
                .register(this.meterRegistry);
    }

    private Counter createFailedFilesCounter() {
        return Counter.builder("file.processing.failed")
                .description("Number of failed file processing attempts")
                .register(this.meterRegistry);
    }

    private Timer createProcessingTimer() {
        return Timer.builder("file.processing.duration")
                .description("Time taken to process files")
                .register(this.meterRegistry);
    }

    // Gauge for queue size
    public void registerQueueSizeGauge(final Collection<Runnable> processingQueue) {
        // size() is evaluated each time the gauge is read, on the reading thread. A second call
        // with the same name and no tags returns the already registered gauge, so a later queue
        // passed here does not replace the first.
        Gauge.builder("file.processing.queue.size", processingQueue::size)
                .description("Current size of processing queue")
                .register(this.meterRegistry);
    }

    // Counter with tags for status changes
    public void recordStatusChange(final DocumentRagProcessingStatus status) {
        // Each distinct status name becomes its own time series, for example status=COMPLETED and
        // status=FAILED; a null status fails on name() before anything is counted.
        this.meterRegistry.counter("file.processing.status",
                "status", status.name())
                .increment();
    }

    // Size distribution summary
    public void recordFileSize(final long fileSize) {
        // Each call adds one sample, and the summary keeps the count, total and maximum of the
        // values given.
        this.meterRegistry.summary("file.processing.size")
                .record(fileSize);
    }

    // Simple counter increments
    public void incrementProcessedFiles() {
        this.processedFilesCounter.increment();
    }

    public void incrementFailedFiles() {
        this.failedFilesCounter.increment();
    }

    // Error tracking with tags
    public void recordError(final Exception e) {
        // The tag is the simple class name, so java.io.IOException counts under "IOException", and
        // classes with the same simple name in different packages share one counter.
        this.meterRegistry.counter("file.processing.errors",
                "error_type", e.getClass().getSimpleName())
                .increment();
    }

    // Cleanup metrics
    public void recordCleanupCount(final int amount) {
        // Adds the whole amount in one step, so recording 5 removed items raises the counter by 5,
        // and an amount of 0 leaves it unchanged.
        this.meterRegistry.counter("file.processing.cleanup.removed")
                .increment(amount);
    }

    /**
     * Nothing in this class times work itself; callers record durations on this shared timer.
     */
    public Timer getProcessingTimer() {
        return this.processingTimer;
    }
}
