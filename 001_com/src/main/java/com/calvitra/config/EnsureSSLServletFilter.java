/*
 * Sends plain-http requests that reached the application through a TLS-terminating proxy back to
 * https. The proxy reports the client's scheme in X-Forwarded-Proto; when it says http, the request
 * is redirected permanently to the same URL on https. Requests without the header (direct
 * connections) pass unchanged.
 */
package com.calvitra.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.web.filter.OncePerRequestFilter;

public class EnsureSSLServletFilter extends OncePerRequestFilter {

    private static final String FORWARDED_PROTO = "X-Forwarded-Proto";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        if ("http".equalsIgnoreCase(request.getHeader(FORWARDED_PROTO))) {
            StringBuilder url = new StringBuilder("https://").append(request.getServerName()).append(request.getRequestURI());
            if (request.getQueryString() != null) {
                url.append('?').append(request.getQueryString());
            }
            response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            response.setHeader(HttpHeaders.LOCATION, url.toString());
            return;
        }
        chain.doFilter(request, response);
    }
}
