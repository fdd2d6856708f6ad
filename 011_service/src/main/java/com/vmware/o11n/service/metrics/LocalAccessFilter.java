/*
 * Filters servlet requests so that only loopback callers get through, unless a JVM system property
 * turns on remote access at init time. Any other caller, or one whose address cannot be parsed,
 * gets a 404 response and the chain is not called.
 */
package com.vmware.o11n.service.metrics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class LocalAccessFilter implements Filter {
    private static final String METRICS_ALLOW_REMOTE_ACCESS_PARAM = "o11n.metrics.allow-remote-access";

    private boolean allowRemoteAccess = false;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The property is read only once, at init. Values are trimmed and lower-cased, so " TRUE "
        // turns on remote access, and a missing property means false.
        allowRemoteAccess = parseBoolean(System.getProperty(METRICS_ALLOW_REMOTE_ACCESS_PARAM, "false"));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (allowRemoteAccess) {
            chain.doFilter(request, response);
            return;
        }

        InetAddress remoteAddress = parseAddressSilent(request.getRemoteAddr());
        // Both a failed address parse (null) and a non-loopback address fall through to the 404
        // response.
        if (remoteAddress != null && remoteAddress.isLoopbackAddress()) {
            chain.doFilter(request, response);
            return;
        }

        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    public void destroy() {
    }

    private static InetAddress parseAddressSilent(String address) {
        try {
            // For an IP literal, as getRemoteAddr normally returns, getByName only parses the
            // string and does no DNS lookup.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static boolean parseBoolean(String value) {
        if (value != null) {
            return Boolean.parseBoolean(value.trim().toLowerCase());
        }
        return false;
    }
}
