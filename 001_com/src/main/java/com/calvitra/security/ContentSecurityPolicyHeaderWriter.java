/*
 * Sets a Content-Security-Policy header on each response it writes and picks one of two policies
 * by request path. A URI containing /add-in-resources gets a full policy that limits scripts,
 * styles, fonts, images, connections, base URI and form targets. Every other URI gets only a
 * frame-ancestors directive. Both policies insert the configured sites list into frame-ancestors,
 * so that property decides which origins may embed the pages.
 */
package com.calvitra.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.stereotype.Component;

@Component
public class ContentSecurityPolicyHeaderWriter implements HeaderWriter {

    private static final Logger log = LoggerFactory.getLogger(ContentSecurityPolicyHeaderWriter.class);
                
    /**
     * The value is inserted verbatim after frame-ancestors, so it must already be a
     * space-separated list of CSP source expressions.
     */
    @Value("${calvitra.site_allowed_to_iframe_writer}")
    private String sitesAllowedToIframeWriter;

    @Override
    public void writeHeaders(HttpServletRequest request, HttpServletResponse response) {
        String requestUri = request.getRequestURI();
        
        // contains matches the segment anywhere in the path, not only as a prefix, and setHeader
        // replaces any CSP already set on the response.
        if (requestUri.contains("/add-in-resources")) {
            // Build comprehensive CSP for add-in resources (includes frame-ancestors)
            String addInCsp = buildAddInResourcesCsp();
            response.setHeader("Content-Security-Policy", addInCsp);
            log.debug("Applied comprehensive CSP for add-in resource: {}", requestUri);
        } else {
            // Build standard CSP (just frame-ancestors)
            String standardCsp = buildStandardCsp();
            response.setHeader("Content-Security-Policy", standardCsp);
            log.debug("Applied standard CSP for resource: {}", requestUri);
        }
    }

    /**
     * default-src 'none' blocks every resource type not listed after it, such as objects and
     * media, and the last directive has no trailing semicolon.
     */
    private String buildAddInResourcesCsp() {
        return new StringBuilder()
            .append("frame-ancestors ").append(sitesAllowedToIframeWriter).append("; ")
            
            .append("default-src 'none'; ")
            .append("script-src 'self' 'unsafe-eval' https://*.microsoft.com; ")
            .append("connect-src 'self'; ")
            .append("img-src 'self' data:; ")
            .append("style-src 'self' 'unsafe-inline' https://*.sharepointonline.com https://*.cdn.office.net; ")
            .append("base-uri 'self'; ")
            .append("form-action 'self'; ")
            .append("font-src 'self' https://*.sharepointonline.com https://*.azureedge.net https://*.cdn.office.net")
            .toString();
    }

    private String buildStandardCsp() {
        return "frame-ancestors " + sitesAllowedToIframeWriter;
    }
}
