/*
 * Limits how often one client address may open notification streams, using the per-key
 * RateLimiter (more than five requests within 60 seconds is too many). Requests over the limit get
 * 429 and go no further. Only the stream endpoint is filtered, because as a bean this filter is
 * also registered for every path of the servlet container.
 */
package com.calvitra.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

@Component
public class SseRateLimitingFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SseRateLimitingFilter.class);

    private static final String STREAM_PATH = "/api/v1/notifications/stream";

    private final RateLimiter rateLimiter = new RateLimiter();

    private final UrlPathHelper urlPathHelper = new UrlPathHelper();

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        return !STREAM_PATH.equals(urlPathHelper.getPathWithinApplication(request));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String clientAddress = request.getRemoteAddr();
        if (rateLimiter.isRateLimitExceeded(clientAddress)) {
            LOGGER.warn("Too many notification stream requests from {}", clientAddress);
            response.sendError(HttpStatus.TOO_MANY_REQUESTS.value());
            return;
        }
        chain.doFilter(request, response);
    }
}
