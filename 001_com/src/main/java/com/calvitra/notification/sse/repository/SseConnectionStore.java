/*
 * Holds SSE state shared between application instances: connection records keyed by connection id,
 * a feed of published events that each node reads by its own id and a start time, and a bulk
 * heartbeat refresh for many connections.
 */
package com.calvitra.notification.sse.repository;

import com.calvitra.notification.sse.domain.SseConnection;
import com.calvitra.notification.sse.domain.SseEvent;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Interface for storing and managing SSE connection state across multiple nodes.
 */
public interface SseConnectionStore {

    void saveConnection(String connectionId, SseConnection connection);

    Optional<SseConnection> getConnection(String connectionId);

    void removeConnection(String connectionId);

    void publishEvent(Long userId, SseEvent event, String originatingNodeId);

    /**
     * Returns events for the given node created after since; callers pass the start of their
     * previous poll.
     */
    List<SseEvent> consumeEvents(String nodeId, Instant since);

    void updateHeartbeatForConnections(Collection<String> connectionIds, Instant now);
}
