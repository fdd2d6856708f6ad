/*
 * Runs two cron-scheduled, transactional pruning tasks over the shared SSE tables, with cron
 * expressions taken from properties or the defaults shown. One deletes queued events older than
 * the configured event TTL; the other deletes connection records whose last heartbeat is older
 * than ten heartbeat intervals. Once a connection record is deleted, the owning instance's local
 * cleanup finds its emitter without a record and completes it.
 */
package com.calvitra.notification.sse.service;

import com.calvitra.notification.sse.config.SseConfiguration;
import com.calvitra.notification.sse.repository.SseConnectionRepository;
import com.calvitra.notification.sse.repository.SseEventQueueRepository;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Scheduled service to periodically clean up stale SSE data.
 */
@Service
public class SseCleanupService {

    private static final Logger log = LoggerFactory.getLogger(SseCleanupService.class);

    private final SseEventQueueRepository eventQueueRepository;
    private final SseConnectionRepository connectionRepository;
    private final SseConfiguration sseConfiguration;

    /**
     * Deletes expired events from the queue.
     */
    @Scheduled(cron = "${sse.cleanup.expired:0 */30 * * * ?}") // Default: every 30 minutes
    @Transactional
    public void cleanupExpiredEvents() {
        // With an event TTL of one hour, a run at 12:00 deletes every event whose createdAt is
        // before 11:00, whether or not any node has consumed it.
        Instant cutoff = Instant.now().minus(sseConfiguration.getEventTtl());
        int deletedCount = eventQueueRepository.deleteEventsOlderThan(cutoff);
        if (deletedCount > 0) {
            // Logs the TTL duration, not the computed cutoff instant.
            log.info("Successfully deleted {} expired SSE events older than {}", deletedCount, sseConfiguration.getEventTtl());
        } else {
        	log.info("No expired SSE events to delete.");
        }
    }

    /**
     * Deletes stale connection records from the database.
     */
    @Scheduled(cron = "${sse.cleanup.stale:0 */5 * * * ?}") // Default: every 5 minutes
    @Transactional
    public void cleanupStaleConnections() {
        // A stale connection is one that hasn't sent a heartbeat within 10x the heartbeat interval.
        Instant cutoff = Instant.now().minus(sseConfiguration.getHeartbeatInterval().multipliedBy(10));
        int deletedCount = connectionRepository.deleteStaleConnections(cutoff);
        if (deletedCount > 0) {
            log.info("Successfully deleted {} stale SSE connections older than {}", deletedCount, cutoff);
        } else {
        	log.info("No stale SSE connections to delete.");
        }
    }

    public SseCleanupService(final SseEventQueueRepository eventQueueRepository,
                             final SseConnectionRepository connectionRepository,
                             final SseConfiguration sseConfiguration) {
        this.eventQueueRepository = eventQueueRepository;
        this.connectionRepository = connectionRepository;
        this.sseConfiguration = sseConfiguration;
    }
}
