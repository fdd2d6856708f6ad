/*
 * Tracks SSE connections in two places: an SseEmitter for each connection opened on this instance,
 * kept in a local concurrent map, and a record for every connection in the shared
 * SseConnectionStore, tagged with this instance's node id. sendEvent writes to matching local
 * emitters and then publishes the event to the store, while pollDistributedEvents reads events
 * from the store since its previous poll and writes them to local emitters whose stored record has
 * the event's user. A heartbeat task refreshes store timestamps and pings clients, and a cleanup
 * task completes local emitters whose store record has vanished. Emitter completion, timeout and
 * error callbacks remove both the map entry and the store record.
 */
package com.calvitra.notification.sse.service;

import com.calvitra.notification.sse.config.SseConfiguration;
import com.calvitra.notification.sse.domain.ConnectionMetadata;
import com.calvitra.notification.sse.domain.ConnectionToken;
import com.calvitra.notification.sse.domain.SseConnection;
import com.calvitra.notification.sse.domain.SseEvent;
import com.calvitra.notification.sse.repository.SseConnectionStore;
import com.calvitra.notification.sse.util.SseEmitterFactory;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class DistributedSseConnectionManager implements SseConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(DistributedSseConnectionManager.class);

    /**
     * Shared across instances, whereas localEmitters holds only the emitters this instance
     * created; a connection's user is always looked up here, never in the map.
     */
    private final SseConnectionStore connectionStore;
    /**
     * Keyed by connection id and concurrent because request threads, the three scheduled tasks and
     * emitter callbacks all add or remove entries.
     */
    private final Map<String, SseEmitter> localEmitters = new ConcurrentHashMap<>();
    /**
     * Start time of the previous poll, first set when this bean is built, so the first poll asks
     * for events created since then.
     */
    private final AtomicReference<Instant> lastPollTime = new AtomicReference<>(Instant.now());
    private final SseEmitterFactory emitterFactory;
    private final SseConfiguration sseConfiguration;

    // Unique identifier for this application instance
    private final String nodeId = generateConnectionId();

    /**
     * The store record starts with createdAt and lastHeartbeat equal, so it counts as fresh for
     * the stale-connection cutoff until the first heartbeat task runs.
     */
    @Override
    public ConnectionToken createConnection(Long userId, ConnectionMetadata metadata) {
        String connectionId = generateConnectionId();

        Instant now = Instant.now();

        // Create and store a connection record in the connection store
        SseConnection connection = SseConnection.builder()
                .connectionId(connectionId)
                .userId(userId)
                .nodeId(nodeId)
                .metadata(metadata)
                .createdAt(now)
                .lastHeartbeat(now)
                .build();
        // Saving before the emitter enters localEmitters means cleanupLocalEmitters never sees the
        // new emitter without a record and completes it as an orphan.
        connectionStore.saveConnection(connectionId, connection);

        // Create and store local emitter
        SseEmitter emitter = emitterFactory.create(userId, connectionId);

        // Callbacks are attached after the put, so a completion, timeout or error finds and
        // removes this entry.
        localEmitters.put(connectionId, emitter);
        eventHandlers(emitter, connectionId, userId);

        // Only the token's id is used later, by getEmitter and closeConnection; its timestamp is a
        // separate Instant.now() from the record's.
        return new ConnectionToken(connectionId, userId, Instant.now());
    }

    /**
     * Each local emitter costs one store lookup to find its user; emitters whose record is missing
     * are skipped. The published copy carries this node's id as its origin.
     */
    @Override
    public void sendEvent(Long userId, SseEvent event) {
        // Send to local emitters if the user is connected to this node
        localEmitters.entrySet().stream()
            .filter(entry -> connectionStore.getConnection(entry.getKey())
                .map(conn -> Objects.equals(conn.getUserId(), userId))
                .orElse(false))
            .forEach(entry -> sendToEmitter(entry.getValue(), event));

        // Publish the event to the connection store for all nodes to pick up
        connectionStore.publishEvent(userId, event, nodeId);
    }

    @Override
    public void closeConnection(ConnectionToken token) {
        // Removal from the map and the store happens before complete(), and when the id isn't held
        // locally only the store record is removed.
        SseEmitter emitter = localEmitters.remove(token.getId());
        connectionStore.removeConnection(token.getId());
        if (emitter != null) {
            emitter.complete();
        }
    }

    @Override
    public SseEmitter getEmitter(ConnectionToken token) {
        // Returns null for a token whose connection lives on another instance or is already
        // closed.
        return localEmitters.get(token.getId());
    }

    // Scheduled task to fetch and deliver events from the connection store to local emitters
    @Scheduled(fixedDelayString = "#{@sseConfiguration.getPollInterval().toMillis()}")
    public void pollDistributedEvents() {
        // Captured before reading the store, so events created while this poll runs fall after the
        // next poll's since value and are asked for again.
        Instant pollStartTime = Instant.now();
        // lastPollTime stays put when consumeEvents throws, so the next poll asks for the same
        // window again; once events are read, the finally block advances it.
        List<SseEvent> events = connectionStore.consumeEvents(nodeId, lastPollTime.get());
        try {
            // For every event, every local emitter is checked, costing one store lookup per pair;
            // with 5 events and 20 emitters that is 100 lookups.
            events.forEach(event -> localEmitters.entrySet().stream()
                .filter(entry -> {
                    SseConnection conn = connectionStore.getConnection(entry.getKey()).orElse(null);
                    return conn != null && conn.getUserId().equals(event.getUserId());
                })
                .forEach(entry -> sendToEmitter(entry.getValue(), event)));
        } finally {
            // Update the last poll time for the next cycle. This ensures we don't re-fetch the same events.
            lastPollTime.set(pollStartTime);
        }
    }

    // Scheduled task to send heartbeats and prevent connections from timing out.
    @Scheduled(fixedDelayString = "#{@sseConfiguration.getHeartbeatInterval().toMillis()}")
    @Transactional
    public void sendHeartbeats() {
        // With no local emitters there is nothing to refresh or ping.
        if (localEmitters.isEmpty()) {
            return;
        }
        // 1. Update last heartbeat time in the connection store for all local connections in a single call.
        Set<String> activeConnectionIds = localEmitters.keySet();
        // keySet is a live view of the map and is passed as is; one call refreshes every local
        // record so it stays newer than SseCleanupService's cutoff of ten heartbeat intervals.
        connectionStore.updateHeartbeatForConnections(activeConnectionIds, Instant.now());

        // 2. Send a heartbeat SSE event to each client to keep the connection alive.
        localEmitters.forEach((connectionId, emitter) -> {
            try {
                // The id is "heartbeat-" plus the current epoch milliseconds; the event is sent
                // directly rather than through sendToEmitter so that a failure here also drops the
                // connection.
                SseEvent heartbeatEvent = SseEvent.builder()
                        .id("heartbeat-" + Instant.now().toEpochMilli())
                        .type("heartbeat")
                        .data("ping")
                        .build();
                
                // Directly send using the emitter builder
                emitter.send(SseEmitter.event()
                        .id(heartbeatEvent.getId())
                        .name(heartbeatEvent.getType())
                        .data(heartbeatEvent.getData())
                        .reconnectTime(sseConfiguration.getReconnectTime().toMillis()));

            } catch (IOException | IllegalStateException e) {
                // Removing entries inside forEach is allowed on a ConcurrentHashMap, and iteration
                // goes on over the remaining connections.
                log.error("Error sending heartbeat to connection {}", connectionId, e);
                // If sending fails, the emitter is likely dead. Clean it up.
                emitter.completeWithError(e);
                localEmitters.remove(connectionId);
                connectionStore.removeConnection(connectionId);
            }
        });
    }

    /**
     * Works in two passes, first collecting ids with no store record, then removing them, so the
     * map isn't changed while the store lookups run.
     */
    @Scheduled(fixedDelayString = "#{@sseConfiguration.getCleanupInterval().toMillis()}")
    public void cleanupLocalEmitters() {
        if (localEmitters.isEmpty()) {
            return;
        }

        log.debug("Running local emitters cleanup task, current size: {}", localEmitters.size());

        // Find emitters that are locally present but have no corresponding connection record in the store.
        // This can happen if the stale connection cleanup has already removed the record.
        Set<String> orphanedEmitters = new HashSet<>();
        for (String connectionId : localEmitters.keySet()) {
            if (connectionStore.getConnection(connectionId).isEmpty()) {
                orphanedEmitters.add(connectionId);
            }
        }

        // Safely remove and complete the orphaned emitters.
        for (String connectionId : orphanedEmitters) {
            // A callback or closeConnection may have removed the entry between the passes; the
            // null check then skips complete().
            SseEmitter emitter = localEmitters.remove(connectionId);
            if (emitter != null) {
                emitter.complete();
                log.debug("Completed orphaned emitter for connection: {}", connectionId);
            }
        }
        if (!orphanedEmitters.isEmpty()) {
            log.info("Cleaned up {} orphaned local emitters", orphanedEmitters.size());
        }
    }

    /**
     * The event's own retry wins over the configured reconnect time, so a retry of 5 seconds is
     * sent as 5000 ms. On IOException the emitter is completed with an error and removed from
     * localEmitters; its store record goes through a callback or the stale connection cleanup.
     */
    private void sendToEmitter(SseEmitter emitter, SseEvent event) {
        try {
            emitter.send(SseEmitter.event()
                .id(event.getId())
                .name(event.getType())
                .data(event.getData())
                .reconnectTime(event.getRetry() != null ? event.getRetry().toMillis() : sseConfiguration.getReconnectTime().toMillis()));
            log.debug("Sent SSE event to userId {}: event={}", event.getUserId(), event.getType());
        } catch (IOException e) {
            log.error("Error sending event to emitter", e);
            localEmitters.values().remove(emitter);
            emitter.completeWithError(e);
        }
    }

    /**
     * Current epoch milliseconds, a hyphen and a random UUID; the nodeId field uses it too, which
     * works because this method reads no instance state.
     */
    private String generateConnectionId() {
        return System.currentTimeMillis() + "-" + UUID.randomUUID();
    }

    /**
     * All three callbacks do the same two removals, so whichever way the emitter ends, both the
     * map entry and the store record go.
     */
    private void eventHandlers(SseEmitter emitter, String connectionId, Long userId) {
        emitter.onCompletion(() -> {
            log.debug("SSE connection completed for user: {}", userId);
            localEmitters.remove(connectionId);
            connectionStore.removeConnection(connectionId);
        });

        emitter.onTimeout(() -> {
            log.debug("SSE connection timed out for user: {}", userId);
            localEmitters.remove(connectionId);
            connectionStore.removeConnection(connectionId);
        });

        emitter.onError((e) -> {
            log.error("SSE connection error for user: {}", userId, e);
            localEmitters.remove(connectionId);
            connectionStore.removeConnection(connectionId);
        });
    }

    public DistributedSseConnectionManager(final SseConnectionStore connectionStore,
                                           final SseEmitterFactory emitterFactory,
                                           final SseConfiguration sseConfiguration) {
        this.connectionStore = connectionStore;
        this.emitterFactory = emitterFactory;
        this.sseConfiguration = sseConfiguration;
    }
}
