/*
 * Sits between callers and the SseConnectionManager, capping how many SSE connections a user may
 * hold and building connection metadata from the HTTP request. The cap is counted in memory on
 * this instance only, so each instance enforces it separately.
 */
package com.calvitra.notification.sse.service;

import com.calvitra.domain.User;
import com.calvitra.notification.sse.config.SseConfiguration;
import com.calvitra.notification.sse.domain.ConnectionMetadata;
import com.calvitra.notification.sse.domain.ConnectionToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class SseService {

    private static final Logger log = LoggerFactory.getLogger(SseService.class);

    private final SseConnectionManager connectionManager;
    /**
     * One counter per user id, created on first check; entries are decremented but never removed
     * from the map.
     */
    private final Map<Long, AtomicInteger> userConnectionCounts = new ConcurrentHashMap<>();
    private final SseConfiguration sseConfiguration;

    /**
     * Reserves a slot when it returns true: with a maximum of 3, counts 0 to 2 are incremented and
     * allowed, and a count of 3 returns false without change. Each true result needs a later
     * releaseConnection call to give the slot back.
     */
    public boolean canCreateSseConnection(final User user) {
        Long userId = user.getId();
        final AtomicInteger count = userConnectionCounts.computeIfAbsent(userId, k -> new AtomicInteger(0));
        final int max = this.sseConfiguration.getMaxConnectionsPerUser();
        int current;
        do {
            current = count.get();
            if (current >= max) {
                log.warn("UserId {} has reached the maximum number of SSE connections", userId);
                return false;
            }
        } while (!count.compareAndSet(current, current + 1));
        return true;
    }

    public ConnectionToken getConnectionToken(final User user, final String lastEventId, final HttpServletRequest request) {
        // Metadata records the client's Last-Event-ID, its User-Agent header and its remote
        // address.
        final ConnectionMetadata metadata = ConnectionMetadata.builder()
            .lastEventId(lastEventId)
            .userAgent(request.getHeader("User-Agent"))
            .remoteAddr(request.getRemoteAddr())
            .build();
        return this.connectionManager.createConnection(user.getId(), metadata);
    }

    public SseEmitter getEmitter(final ConnectionToken token) {
        return this.connectionManager.getEmitter(token);
    }

    /**
     * Null user ids and users never counted are ignored, and the count never drops below zero.
     */
    public void releaseConnection(Long userId) {
        if (userId == null) return;
        AtomicInteger count = userConnectionCounts.get(userId);
        if (count != null) {
            int remaining = count.updateAndGet(current -> current > 0 ? current - 1 : current);
            log.debug("User {} now has {} active SSE connections", userId, remaining);
        }
    }
    
    public SseService(final SseConnectionManager connectionManager,
                      final SseConfiguration sseConfiguration) {
        this.connectionManager = connectionManager;
        this.sseConfiguration = sseConfiguration;
    }

}
