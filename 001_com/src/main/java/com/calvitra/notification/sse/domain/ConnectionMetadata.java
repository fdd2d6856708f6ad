/*
 * Immutable value holding optional client details for one SSE connection. The package-private
 * constructor means code outside this package builds it only through the builder. Equality
 * compares all four fields.
 */
package com.calvitra.notification.sse.domain;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Metadata for an SSE connection.
 * Contains optional information about the client and connection context.
 */
@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@EqualsAndHashCode
@ToString
public final class ConnectionMetadata {
    String lastEventId;
    String userAgent;
    String remoteAddr;
    String context;
}
