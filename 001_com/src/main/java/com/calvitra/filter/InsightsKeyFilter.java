/*
 * Authenticates calls to the insights data endpoints by API key. A request whose apiKey header
 * equals the insights.api_key property gets an authenticated token in the security context; any
 * other request passes on unauthenticated and is rejected by the chain's authorization rule.
 */
package com.calvitra.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class InsightsKeyFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightsKeyFilter.class);

    public static final String API_KEY_HEADER = "apiKey";
    public static final String API_KEY_PROPERTY = "insights.api_key";

    private final Environment env;

    public InsightsKeyFilter(final Environment env) {
        this.env = env;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String expectedKey = env.getProperty(API_KEY_PROPERTY);
        String apiKey = request.getHeader(API_KEY_HEADER);
        if (expectedKey != null && !expectedKey.isEmpty() && expectedKey.equals(apiKey)) {
            UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken("insights", null,
                    List.of(new SimpleGrantedAuthority("ROLE_INSIGHTS")));
            SecurityContextHolder.getContext().setAuthentication(token);
        } else {
            LOGGER.warn("Rejected insights data request to {} without a valid API key", request.getRequestURI());
        }
        chain.doFilter(request, response);
    }
}
