/*
 * JPA entity for the sse_connections table, one row per connection, with ConnectionMetadata kept
 * in a jsonb column. Lombok @Data makes it mutable and bases equality on all fields.
 */
package com.calvitra.notification.sse.persistence;

import com.calvitra.notification.sse.domain.ConnectionMetadata;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "sse_connections")
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class SseConnectionEntity {

    /**
     * The key has no generator, so every entity must be given a connectionId before it is saved.
     */
    @Id
    private String connectionId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    @Column(name = "node_id", nullable = false)
    private String nodeId;

    /**
     * This column has no non-null constraint, so the metadata may be absent.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "metadata", columnDefinition = "jsonb")
    private ConnectionMetadata metadata;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "last_heartbeat", nullable = false)
    private Instant lastHeartbeat;
}
