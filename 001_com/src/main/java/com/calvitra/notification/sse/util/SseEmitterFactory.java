/*
 * Creates a server-sent-event emitter for one user connection and immediately pushes a "connected"
 * event to it. The payload is a JSON map of status, user id, connection id, current timestamp and
 * configured timeout, or a plain text message if JSON serialization fails. A failed send completes
 * the emitter with that error instead of throwing, so callers always get an emitter back, possibly
 * already finished.
 */
package com.calvitra.notification.sse.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.notification.sse.config.SseConfiguration;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
@RequiredArgsConstructor
public class SseEmitterFactory {

  private static final Logger log = LoggerFactory.getLogger(SseEmitterFactory.class);

  private final SseConfiguration sseConfiguration;
  private final ObjectMapper objectMapper;

  public SseEmitter create(Long userId, String connectionId) {
    // The configured timeout is used here as the emitter's timeout and is also echoed to the
    // client in the connection payload.
    SseEmitter emitter = new SseEmitter(sseConfiguration.getTimeout());

    sendInitialEvent(emitter, userId, connectionId);

    return emitter;
  }

  private void sendInitialEvent(SseEmitter emitter, Long userId, String connectionId) {
    try {
      String connectionData = createConnectionData(userId, connectionId);

      // The event id joins the user id and the current millisecond time, so user 42 gets an id
      // like "conn-42-" followed by that number.
      emitter.send(
          SseEmitter.event()
              .name("connected")
              .data(connectionData)
              .id("conn-" + userId + "-" + System.currentTimeMillis()));

      log.debug("Initial SSE event sent for user: {}", userId);
    } catch (IOException e) {
      log.error("Failed to send initial SSE event for user: {}", userId, e);
      // Completing with the error ends the emitter so a connection whose first write failed is not
      // left open.
      emitter.completeWithError(e);
    } catch (Exception e) {
      log.error("Unexpected error sending initial SSE event for user: {}", userId, e);
      emitter.completeWithError(e);
    }
  }

  private String createConnectionData(Long userId, String connectionId) {
    try {
      // Map.of rejects null values, so a null userId or connectionId throws NullPointerException
      // here; that escapes this catch and lands in the generic catch of sendInitialEvent.
      Map<String, Object> connectionInfo =
          Map.of(
              "status", "connected",
              "userId", userId,
              "connectionId", connectionId,
              "timestamp", Instant.now().toString(),
              "timeout", sseConfiguration.getTimeout());

      return objectMapper.writeValueAsString(connectionInfo);
    } catch (JsonProcessingException e) {
      log.warn(
          "Failed to create structured connection data for user: {}, falling back to simple"
              + " message",
          userId,
          e);
      return "SSE connection established";
    }
  }
}
