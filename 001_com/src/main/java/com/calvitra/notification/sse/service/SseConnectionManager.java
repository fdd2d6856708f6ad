/*
 * Contract for SSE connections: createConnection returns a token used later to fetch the emitter
 * or close it, and sendEvent targets every connection belonging to a user.
 */
package com.calvitra.notification.sse.service;

import com.calvitra.notification.sse.domain.ConnectionMetadata;
import com.calvitra.notification.sse.domain.ConnectionToken;
import com.calvitra.notification.sse.domain.SseEvent;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface SseConnectionManager {
	ConnectionToken createConnection(Long userId, ConnectionMetadata metadata);
	void sendEvent(Long userId, SseEvent event);
	void closeConnection(ConnectionToken token);
	SseEmitter getEmitter(ConnectionToken token);
}
