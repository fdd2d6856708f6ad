/*
 * JPA entity for the shared SSE event queue: one row per published event, with the payload as JSON
 * text, an absolute expiry (ttl) and the ids of the nodes that have already delivered it.
 */
package com.calvitra.notification.sse.persistence;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "sse_event_queue")
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class SseEventQueueEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    @Column(name = "event_type")
    private String eventType;

    @Column(name = "event_data", columnDefinition = "text")
    private String eventData;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "ttl", nullable = false)
    private Instant ttl;

    @ElementCollection
    @CollectionTable(name = "sse_event_consumed_nodes", joinColumns = @JoinColumn(name = "event_id"))
    @Column(name = "node_id")
    private Set<String> consumedByNodes;
}
