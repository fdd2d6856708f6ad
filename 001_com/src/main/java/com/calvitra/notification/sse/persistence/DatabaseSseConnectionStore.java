/*
 * Stores SSE connections and a shared event queue in the database, so that several notification
 * nodes see the same state. Connections are copied between SseConnection and SseConnectionEntity
 * in both directions. Each published event becomes a queue row that records the ids of nodes that
 * have taken it, starting with the publisher, and has an absolute expiry of publish time plus the
 * configured TTL. Each node calls consumeEvents with its own id. That call reads the rows, adds
 * the node's id to each one and saves them in the same transaction.
 */
package com.calvitra.notification.sse.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.notification.sse.config.SseConfiguration;
import com.calvitra.notification.sse.domain.SseConnection;
import com.calvitra.notification.sse.domain.SseEvent;
import com.calvitra.notification.sse.repository.SseConnectionRepository;
import com.calvitra.notification.sse.repository.SseConnectionStore;
import com.calvitra.notification.sse.repository.SseEventQueueRepository;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class DatabaseSseConnectionStore implements SseConnectionStore {

    SseConnectionRepository connectionRepository;
    SseEventQueueRepository eventQueueRepository;
    ObjectMapper objectMapper;
    SseConfiguration sseConfiguration;

    @Override
    @Transactional
    public void saveConnection(final String connectionId, final SseConnection connection) {
        // The connectionId argument, not connection.getConnectionId(), becomes the primary key, so
        // the row is stored under whatever id the caller passes. Saving an existing id replaces
        // that row.
        final var entity = SseConnectionEntity.builder()
                .connectionId(connectionId)
                .userId(connection.getUserId())
                .nodeId(connection.getNodeId())
                .metadata(connection.getMetadata())
                .createdAt(connection.getCreatedAt())
                .lastHeartbeat(connection.getLastHeartbeat())
                .build();
        connectionRepository.save(entity);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<SseConnection> getConnection(final String connectionId) {
        // Returns empty when no row has this id. The returned connectionId is the key given to
        // saveConnection.
        return connectionRepository.findById(connectionId)
                .map(this::toSseConnection);
    }

    @Override
    @Transactional
    public void removeConnection(final String connectionId) {
        connectionRepository.deleteById(connectionId);
    }

    @Override
    @Transactional
    public void publishEvent(final Long userId, final SseEvent event, final String publisherNodeId) {
        // The data is stored as JSON text. consumedByNodes starts as a mutable HashSet so the
        // publisher id can be added before saving. For example, with an event TTL of five minutes,
        // an event published at time T gets a ttl of about T plus five minutes. Instant.now() is
        // read twice, so createdAt and the ttl base can differ slightly.
        final var eventData = SseEventQueueEntity.builder()
                .userId(userId)
                .eventType(event.getType())
                .eventData(convertToJson(event.getData()))
                .createdAt(Instant.now())
                .consumedByNodes(new HashSet<>())
                .ttl(Instant.now().plus(sseConfiguration.getEventTtl()))
                .build();

        // Mark as consumed by the publishing node
        eventData.getConsumedByNodes().add(publisherNodeId);

        eventQueueRepository.save(eventData);
    }

    @Override
    @Transactional
    public List<SseEvent> consumeEvents(final String nodeId, final Instant since) {
        // The repository query chooses the rows from nodeId and since. The rows it returns are
        // managed within this transaction.
        final var events = eventQueueRepository.findUnconsumedEvents(nodeId, since);

        // Returning early skips the saveAll call. The empty list returned here is immutable.
        if (events.isEmpty()) {
            return Collections.emptyList();
        }

        // Mark all events as consumed by this node
        events.forEach(event -> event.getConsumedByNodes().add(nodeId));
        // The consumed marks are written in the same transaction as the read. If a runtime
        // exception rolls the transaction back, the marks are undone too.
        eventQueueRepository.saveAll(events);

        // Each returned event carries the stored JSON string as its data, not the object passed to
        // publishEvent, and the row id converted to text.
        return events.stream()
                .map(this::toSseEvent)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void updateHeartbeatForConnections(final Collection<String> connectionIds, final Instant heartbeat) {
        // Null or empty input returns before the repository is reached, so the bulk update never
        // runs with an empty id list.
        if (connectionIds == null || connectionIds.isEmpty()) {
            return;
        }
        connectionRepository.updateHeartbeatForConnections(connectionIds, heartbeat);
    }

    private SseConnection toSseConnection(final SseConnectionEntity entity) {
        return SseConnection.builder()
                .connectionId(entity.getConnectionId())
                .userId(entity.getUserId())
                .nodeId(entity.getNodeId())
                .metadata(entity.getMetadata())
                .createdAt(entity.getCreatedAt())
                .lastHeartbeat(entity.getLastHeartbeat())
                .build();
    }

    private SseEvent toSseEvent(final SseEventQueueEntity entity) {
        return SseEvent.builder()
                .id(entity.getId().toString())
                .type(entity.getEventType())
                .userId(entity.getUserId())
                .data(entity.getEventData())
                .build();
    }

    /**
     * A JsonProcessingException does not stop publishing. The event is stored with the text {} as
     * its data instead.
     */
    private String convertToJson(final Object data) {
        try {
            return objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }
}
