/*
 * Single-node SSE channel for document-collection progress: each user has at most one emitter,
 * kept in memory under the user id string. Events for a user without an open emitter are dropped.
 * complete sends a final "complete" event and ends the user's stream. An emitter whose send fails,
 * or that times out or ends, is removed.
 */
package com.calvitra.notification.sse.service;

import com.calvitra.notification.ClientNotification;
import com.calvitra.notification.sse.config.SseConfiguration;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service("serverSentEventsService")
public class ServerSentEventsService implements ClientNotification {
    private static final Logger log = LoggerFactory.getLogger(ServerSentEventsService.class);

    private final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();
    private final SseConfiguration sseConfiguration;

    public ServerSentEventsService(final SseConfiguration sseConfiguration) {
        this.sseConfiguration = sseConfiguration;
    }

    /**
     * A new emitter replaces the user's previous one, which is completed.
     */
    public SseEmitter createEmitter(String userId) {
        SseEmitter emitter = new SseEmitter(sseConfiguration.getTimeout());
        emitter.onCompletion(() -> emitters.remove(userId, emitter));
        emitter.onTimeout(() -> emitters.remove(userId, emitter));
        emitter.onError(e -> emitters.remove(userId, emitter));
        SseEmitter previous = emitters.put(userId, emitter);
        if (previous != null) {
            previous.complete();
        }
        return emitter;
    }

    @Override
    public void notify(String userId, String event, Object data) {
        SseEmitter emitter = emitters.get(userId);
        if (emitter == null) {
            log.debug("No SSE emitter for user {}, event {} dropped", userId, event);
            return;
        }
        send(userId, emitter, event, data);
    }

    @Override
    public void complete(String userId, Object data) {
        SseEmitter emitter = emitters.remove(userId);
        if (emitter != null && send(userId, emitter, "complete", data)) {
            emitter.complete();
        }
    }

    private boolean send(String userId, SseEmitter emitter, String event, Object data) {
        try {
            emitter.send(SseEmitter.event().name(event).data(data));
            return true;
        } catch (IOException e) {
            log.warn("Failed to send SSE event {} to user {}", event, userId, e);
            emitters.remove(userId, emitter);
            emitter.completeWithError(e);
            return false;
        }
    }
}
