/*
 * Buffers submitted tasks in an unbounded queue and feeds them to a fixed-size thread pool from
 * one background thread that polls every 100 ms. The constructor builds the pool and starts that
 * feeder thread straight away, so tasks can be enqueued and run before initialize() registers the
 * queue-size gauge. enqueueFile is the only way in; shutdown() stops the feeder and then drains
 * the pool.
 */
package com.calvitra.rag.service;

import com.calvitra.rag.metric.DocumentRagMetricsService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DocumentRagQueueManager {
    private static final Logger log = LoggerFactory.getLogger(DocumentRagQueueManager.class);
    /**
     * Tasks waiting to be handed to the executor; it has no capacity bound, so enqueueFile never
     * rejects a task.
     */
    private final BlockingQueue<Runnable> processingQueue;
    private final ThreadPoolExecutor processingExecutor;
    /**
     * Volatile so the feeder thread sees the false written by shutdown() from another thread.
     */
    private volatile boolean isRunning = true;
    private final int concurrentProcessingLimit;
    private final DocumentRagMetricsService metricsService;

    @PostConstruct
    public void initialize() {
        // Register queue metrics
        metricsService.registerQueueSizeGauge(processingQueue);
    }

    public DocumentRagQueueManager(
            @Value("${rag.processing.concurrent-files:10}") int concurrentProcessingLimit,
            DocumentRagMetricsService metricsService) {
        log.info("Initializing Document RAG Queue Manager");
        this.metricsService = metricsService;
        this.processingQueue = new LinkedBlockingQueue<>();
        this.concurrentProcessingLimit = concurrentProcessingLimit;
        // Core and maximum sizes are both the limit, so the pool keeps exactly that many threads,
        // and the 60-second keep-alive does not apply to core threads here.
        this.processingExecutor = new ThreadPoolExecutor(
                concurrentProcessingLimit,
                concurrentProcessingLimit,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactory() {
                    private final AtomicInteger threadCount = new AtomicInteger(1);
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        // Gives threads the names file-processor-1, file-processor-2 and so on;
                        // the counter is shared by every thread this factory creates.
                        thread.setName("file-processor-" + threadCount.getAndIncrement());
                        return thread;
                    }
                }
        );

        // The feeder starts inside the constructor, before any post-construction callback runs.
        startQueueProcessor();
    }

    private void startQueueProcessor() {
        Thread queueProcessor = new Thread(() -> {
            // The loop ends when isRunning turns false or the thread is interrupted; any other
            // exception is logged and polling carries on.
            while (isRunning) {
                try {
                    processNextBatch();
                    // Waits between batches so the loop does not spin while the queue is empty or
                    // all slots are busy.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.error("Error in queue processor", e);
                }
            }
        });
        queueProcessor.setName("queue-processor");
        queueProcessor.start();
    }

    private void processNextBatch() {
        // getActiveCount is an approximate count; for example with a limit of 10 and 7 busy
        // threads, 3 slots are free and up to 3 tasks are moved across.
        int activeProcessors = processingExecutor.getActiveCount();
        int availableSlots = concurrentProcessingLimit - activeProcessors;

        if (availableSlots > 0) {
            for (int i = 0; i < availableSlots; i++) {
                Runnable task = processingQueue.poll();
                // poll returns null once the queue is empty, and the remaining iterations then do
                // nothing.
                if (task != null) {
                    processingExecutor.submit(() -> {
                        try {
                            task.run();
                        } catch (RuntimeException e) {
                            log.error("Error in processing task", e);
                        }
                    });
                }
            }
        }
    }

    public void enqueueFile(Runnable task) {
        processingQueue.offer(task);
    }

    @PreDestroy
    public void shutdown() {
        // After this the feeder submits nothing more, so tasks still waiting in processingQueue
        // are not run.
        isRunning = false;
        processingExecutor.shutdown();
        try {
            // Gives running and already submitted tasks up to 60 seconds, then interrupts them
            // through shutdownNow.
            if (!processingExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                processingExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            processingExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
