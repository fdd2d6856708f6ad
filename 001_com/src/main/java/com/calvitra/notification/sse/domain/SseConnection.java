/*
 * Immutable domain view of one SSE connection, which DatabaseSseConnectionStore maps to and from
 * SseConnectionEntity field by field. Lombok generates the getters, the builder, equality over all
 * six fields, and toString.
 */
package com.calvitra.notification.sse.domain;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Represents an active SSE connection for a user.
 * Tracks connection metadata, node assignment, and heartbeat timestamps.
 */
@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@EqualsAndHashCode
@ToString
public final class SseConnection {
    String connectionId;
    /**
     * The entity column for this field is non-null, so saving a connection with a null userId
     * fails when the row is written.
     */
    Long userId;
    String nodeId;  // Which notification service node owns this connection
    ConnectionMetadata metadata;
    Instant createdAt;
    /**
     * Bulk heartbeat updates go straight to stored rows, so an instance read earlier keeps its old
     * value.
     */
    Instant lastHeartbeat;
}
