/*
 * Handle to one SSE connection, returned when it is opened and used to fetch or close its emitter.
 */
package com.calvitra.notification.sse.domain;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@EqualsAndHashCode
@ToString
public final class ConnectionToken {
    String id;
    Long userId;
    Instant createdAt;
}
