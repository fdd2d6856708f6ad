/*
 * One server-sent event for a user: id, event name, payload and an optional reconnect delay that
 * overrides the configured one.
 */
package com.calvitra.notification.sse.domain;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@ToString
public final class SseEvent {
    String id;
    String type;
    Long userId;
    Object data;
    Duration retry;
}
