/*
 * Holds SSE tuning values bound from properties under the "sse" prefix. Lombok @Data generates the
 * accessors that binding uses. Each field keeps its initial value when no property is set.
 */
package com.calvitra.notification.sse.config;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Spring Boot relaxed binding maps names such as sse.max-connections-per-user to
 * maxConnectionsPerUser. Duration fields accept forms like 30s or 6h.
 */
@ConfigurationProperties(prefix = "sse")
@Component
@Data
public class SseConfiguration {

    // SSE connection timeout (default: Long.MAX_VALUE)
    private Long timeout = Long.MAX_VALUE;

    // Maximum number of concurrent SSE connections per user
    private int maxConnectionsPerUser = 5;

    // Maximum total concurrent SSE connections
    private int maxTotalConnections = 1000;

    // Enable compression for events
    private boolean compressionEnabled = true;

    // Heartbeat interval (default: 30 seconds)
    private Duration heartbeatInterval = Duration.ofSeconds(30);

    // Cleanup interval (default: 6 hours)
    private Duration cleanupInterval = Duration.ofHours(6);

    // Event TTL (default: 15 minutes)
    private Duration eventTtl = Duration.ofMinutes(15);

    // Polling interval (default: 1 second)
    private Duration pollInterval = Duration.ofSeconds(1);

    // Client reconnection time (default: 3 seconds)
    private Duration reconnectTime = Duration.ofSeconds(3);
}
