/*
 * Logs each request at debug level through this class's logger, with query string and client
 * address, once before it is handled and once after. Nothing is built when debug is off.
 */
package com.calvitra.config;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.AbstractRequestLoggingFilter;

public class CustomRequestLoggingFilter extends AbstractRequestLoggingFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRequestLoggingFilter.class);

    public CustomRequestLoggingFilter() {
        setIncludeQueryString(true);
        setIncludeClientInfo(true);
    }

    @Override
    protected boolean shouldLog(HttpServletRequest request) {
        return LOGGER.isDebugEnabled();
    }

    @Override
    protected void beforeRequest(HttpServletRequest request, String message) {
        LOGGER.debug(message);
    }

    @Override
    protected void afterRequest(HttpServletRequest request, String message) {
        LOGGER.debug(message);
    }
}
