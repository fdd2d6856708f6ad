/*
 * Immutable record grouping a session id, CSRF value, timestamp, timeout, user agent and code.
 */
package com.calvitra.domain.valueobject;

import java.time.LocalDateTime;

public record CustomNonceRecord(
		String sessionId,
		String csrf,
		LocalDateTime date,
		int timeout,
		String userAgent,
		String code
) {

}
