/*
 * Base for controllers. It turns ExceptionWithContext into an HTTP 500 response with a logged
 * stack trace, and it builds ResponseEntity objects from headers passed as name-value pairs.
 */
package com.vmware.o11n.controlcenter.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

public abstract class AbstractController {
	private static final Logger log = LoggerFactory.getLogger(AbstractController.class);
	
	@ExceptionHandler(ExceptionWithContext.class)
	void handle(ExceptionWithContext e, HttpServletRequest req, HttpServletResponse res) {
		res.setStatus(500);
		
		log.info("Unexpected error", e);
	}

	public <T> ResponseEntity<T> wrapResult(T result, HttpStatus code, String ... headers) {
		HttpHeaders map = new HttpHeaders();
		// Headers come in pairs, so ("Location", "/x", "X-Id", "7") adds two headers; an odd count
		// adds none rather than failing.
		if (headers != null && (headers.length % 2 == 0)) {
			for (int i = 0; i < headers.length; i+=2) {
				map.add(headers[i], headers[i + 1]);
			}
		}

		return new ResponseEntity<T>(result, map, code);
	}
}
