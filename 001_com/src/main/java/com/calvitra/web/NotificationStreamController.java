/*
 * Serves the server-sent-event notification stream and the call that ends it, both for the
 * authenticated user. Opening a stream goes through SseService in a fixed order: the per-user
 * limit check comes first, then a ConnectionToken is built from the user, the optional
 * Last-Event-ID header and the request, and the emitter for that token is returned. The token id
 * goes back in a response header, and the client passes it to the close endpoint. That endpoint
 * tells SseConnectionManager to close the connection and then has SseService release the user's
 * slot.
 */
package com.calvitra.web;

import com.calvitra.domain.User;
import com.calvitra.notification.sse.domain.ConnectionToken;
import com.calvitra.notification.sse.service.SseConnectionManager;
import com.calvitra.notification.sse.service.SseService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/v1/notifications")
public class NotificationStreamController {

    private static final Logger log = LoggerFactory.getLogger(NotificationStreamController.class);

    private final SseConnectionManager connectionManager;

    private final SseService sseService;

    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public ResponseEntity<SseEmitter> stream(
            @AuthenticationPrincipal User user,
            @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId,
            HttpServletRequest request){

        // The limit check runs before any token or emitter is made, so a refused request allocates
        // nothing and gets an empty 429.
        if(!sseService.canCreateSseConnection(user)){
            return  ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).build();
        }

        ConnectionToken token = sseService.getConnectionToken(user, lastEventId, request);

        SseEmitter sseEmitter = sseService.getEmitter(token);

        // X-Accel-Buffering: no asks an nginx-style proxy not to buffer the stream, and no-cache
        // keeps events from being cached. X-Connection-Token hands the client the id that
        // closeStream expects as its path variable.
        return ResponseEntity
                .ok()
                .header("X-Accel-Buffering", "no")
                .header("X-Connection-Token", token.getId())
                .cacheControl(CacheControl.noCache())
                .body(sseEmitter);

    }

    @PostMapping("/stream/{connectionId}/close")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void closeStream(@PathVariable String connectionId, @AuthenticationPrincipal User user) {
        // A new token is built from the path id, the caller's user id and the current time rather
        // than looked up. The close happens before the release so that the slot is freed only
        // after the connection is gone.
        connectionManager.closeConnection(new ConnectionToken(connectionId, user.getId(), Instant.now()));
        // Release the user's connection now the stream is closed
        sseService.releaseConnection(user.getId());
    }


    public NotificationStreamController(SseConnectionManager connectionManager, SseService sseService) {
        this.connectionManager = connectionManager;
        this.sseService = sseService;
    }

}
