/*
 * Turns ClientNotification calls, whose user ids are strings, into SseEvent objects with a fresh
 * id and hands them to the SseConnectionManager for delivery to all of that user's connections.
 */
package com.calvitra.notification.sse.service;

import com.calvitra.notification.ClientNotification;
import com.calvitra.notification.sse.domain.SseEvent;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("sseClientNotification")
public class SseClientNotification implements ClientNotification {

    private static final Logger log = LoggerFactory.getLogger(SseClientNotification.class);

    private final SseConnectionManager connectionManager;

    @Override
    public void notify(String userId, String event, Object data) {
        // Long.valueOf throws NumberFormatException for a non-numeric userId before anything is
        // sent; the id is parsed twice, once for the event and once for the target.
        SseEvent sseEvent = SseEvent.builder()
            .id(generateEventId())
            .type(event)
            .userId(Long.valueOf(userId))
            .data(data)
            .build();

        connectionManager.sendEvent(Long.valueOf(userId), sseEvent);
    }

    @Override
    public void complete(String userId, Object data) {
        SseEvent sseEvent = SseEvent.builder()
            .id(generateEventId())
            .type("complete")
            .userId(Long.valueOf(userId))
            .data(data)
            .build();

        connectionManager.sendEvent(Long.valueOf(userId), sseEvent);
        log.debug("Sent SSE completion notification to user {}", userId);
    }

    private String generateEventId() {
        // Same format as the connection ids: epoch milliseconds, a hyphen, then a random UUID.
        return System.currentTimeMillis() + "-" + UUID.randomUUID();
    }

    public SseClientNotification(final SseConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

}
