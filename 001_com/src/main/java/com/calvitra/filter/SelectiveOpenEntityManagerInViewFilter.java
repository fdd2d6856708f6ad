/*
 * Opens a JPA EntityManager around each request and closes it afterwards, using the application's
 * OpenEntityManagerInViewInterceptor. URIs under a few prefixes are excluded. The interceptor is
 * looked up from the web application context when the filter initialises.
 */
package com.calvitra.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.orm.jpa.support.OpenEntityManagerInViewInterceptor;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class SelectiveOpenEntityManagerInViewFilter extends OncePerRequestFilter {

    private OpenEntityManagerInViewInterceptor interceptor;
    /**
     * Prefix matches: /llm/ covers /llm/chat but not /llm itself.
     */
    private final List<String> excludedUrls = List.of("/rag/document/progress", "/llm/");

    @Override
    protected void initFilterBean() {
        WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        interceptor = wac.getBean(OpenEntityManagerInViewInterceptor.class);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        final var requestURI = request.getRequestURI();

        // Until initFilterBean has set the interceptor, every request passes through without an
        // EntityManager.
        if (interceptor == null) {
            filterChain.doFilter(request, response);
        } else if (excludedUrls.stream().anyMatch(requestURI::startsWith)) {
            filterChain.doFilter(request, response);
        } else {
            WebRequest webRequest = new ServletWebRequest(request);
            try {
                interceptor.preHandle(webRequest);
                filterChain.doFilter(request, response);
            } finally {
                // Runs in finally, so the EntityManager opened by preHandle is released even when
                // the chain throws.
                interceptor.afterCompletion(webRequest, null);
            }
        }
    }
}
