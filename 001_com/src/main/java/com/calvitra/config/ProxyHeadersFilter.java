/*
 * Wraps each request so that scheme, port, secure flag and request URL reflect the client-facing
 * address behind a reverse proxy. The wrapper computes these once in its constructor from the
 * Forwarded or X-Forwarded-* headers. An https request attribute named by CURRENT_URI can override
 * a plain http result. It also snapshots the headers, minus X-Forwarded-For, into a
 * case-insensitive map that backs all header lookups.
 */
package com.calvitra.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ForwardedHeaderUtils;
import org.springframework.web.util.UriComponents;

/**
 * Helps to resolve protocol, headers and port of requests
 * when running under a reverse proxy.
 */
public class ProxyHeadersFilter extends OncePerRequestFilter {

    /**
     * Request attribute holding a full URL; it is read only when the forwarded scheme is http.
     */
    public static final String CURRENT_URI = "currentUri";
    public static final String HTTPS = "https";
    private static final String FORWARDED_HEADER = "Forwarded";

    /**
     * Wraps the request in a {@link ProxyRequestWrapper}, which takes the Forwarded,
     * X-Forwarded-Host, X-Forwarded-Port and X-Forwarded-Proto headers into account.
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        filterChain.doFilter(new ProxyRequestWrapper(request), response);
    }

    /**
     * All state is fixed at construction, so headers or the attribute changed later are not seen
     * through this wrapper.
     */
    public static class ProxyRequestWrapper extends HttpServletRequestWrapper {

        private static final Logger LOGGER = LoggerFactory.getLogger(ProxyRequestWrapper.class);
        /**
         * Resolved once per request; the getters below return these instead of the wrapped
         * request's values.
         */
        private final String scheme;
        private final boolean secure;
        private final int port;
        private final Map<String, List<String>> headers;

        public ProxyRequestWrapper(HttpServletRequest request) {
            super(request);

            UriComponents uriComponents = resolveForwardedUri(new ServletServerHttpRequest(request));

            int customPort = -1;
            String customScheme = "";
            boolean customized = false;
            if (isHttpScheme(uriComponents) && isCurrentURISchemeHttps(request)) {
                try {
                    URL realUrl = new URL(request.getAttribute(CURRENT_URI).toString());
                    customScheme = realUrl.getProtocol();
                    customPort = realUrl.getPort();
                    customized = true;
                } catch (MalformedURLException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }

            // -1 when the resolved URI has no explicit port.
            final int uriPort = uriComponents.getPort();
            // scheme must be assigned before port, because getPortAccordingWithScheme reads this
            // field to pick 443 or 80.
            scheme = customized ? customScheme : uriComponents.getScheme();
            port = customized ? getPortAccordingWithScheme(customPort) : getPortAccordingWithScheme(uriPort);
            // The comparison ignores case, so HTTPS from a header still counts as secure.
            secure = HTTPS.equalsIgnoreCase(scheme);
            headers = initHeaders(request);
        }

        /**
         * Resolves the <code>Forwarded</code> or <code>X-Forwarded-*</code>
         * headers of the given request, if any, and returns the resolved URI.
         * Returns the original URI if no workable headers found.
         * 
         * @param httpRequest
         *            the <code>request</code> to check headers
         * @return uri
         */
        private static UriComponents resolveForwardedUri(HttpRequest httpRequest) {
            HttpHeaders headers = httpRequest.getHeaders();
            // A non-blank Forwarded header wins; only otherwise are X-Forwarded-Host, -Port and
            // -Proto parsed.
            ForwardedHeaderUtils.ForwardedInfo forwardedInfo = StringUtils.hasText(
                    headers.getFirst(FORWARDED_HEADER)
            )?
                ForwardedHeaderUtils.parseStandardHeader(httpRequest.getURI(),headers)
                : ForwardedHeaderUtils.parseXForwardedHeaders(httpRequest.getURI(),headers);
            return forwardedInfo.uriComponentsBuilder().build();
        }
        
        /**
         * If no port is defined in the URI, then it returns 80 (for http) or 443 (for https); else return port itself
         * 
         * @param port the <code>port</code> to check
         * @return port
         */
        private int getPortAccordingWithScheme(int port) {
            int portByScheme = HTTPS.equalsIgnoreCase(scheme)? 443: 80;
            return port == -1? portByScheme : port;
        }

        /**
         * Checks if the defined CURRENT_URI attribute is https
         * 
         * @return boolean
         */
        private static boolean isCurrentURISchemeHttps(HttpServletRequest request) {
            // indexOf == 0 on the lowercased value is a starts-with test, so an uppercase HTTPS
            // prefix also qualifies.
            return request.getAttribute(CURRENT_URI) != null && request.getAttribute(CURRENT_URI).toString().toLowerCase().indexOf(HTTPS) == 0;
        }

        private static boolean isHttpScheme(UriComponents uriComponents) {
            // Exact lowercase comparison; a null scheme gives false.
            return uriComponents.getScheme() != null && uriComponents.getScheme().equals("http");
        }

        private static Map<String, List<String>> initHeaders(HttpServletRequest request) {
            // LinkedCaseInsensitiveMap keeps header order and lets getHeader("host") find Host.
            final Map<String, List<String>> headers = new LinkedCaseInsensitiveMap<>(Locale.ENGLISH);
            Enumeration<String> names = request.getHeaderNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                // X-Forwarded-For is dropped, so downstream code sees neither its name nor its
                // values.
                if (!"x-forwarded-for".equalsIgnoreCase(name)) {
                    headers.put(name, Collections.list(request.getHeaders(name)));
                }
            }
            return headers;
        }

        @Override
        public String getHeader(String name) {
            List<String> value = headers.get(name);
            // An absent or empty list yields null, matching the servlet contract for a missing
            // header.
            return CollectionUtils.isEmpty(value)? null : value.get(0);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            List<String> value = headers.get(name);
            // Missing names yield an empty enumeration rather than null.
            return Collections.enumeration(value != null ? value : Collections.emptySet());
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            return Collections.enumeration(headers.keySet());
        }

        @Override
        public String getScheme() {
            return scheme;
        }

        @Override
        public boolean isSecure() {
            return this.secure;
        }

        @Override
        public int getServerPort() {
            return this.port;
        }

        @Override
        public StringBuffer getRequestURL() {
            // Rebuilt from the resolved scheme and port; the host comes from the wrapped request's
            // getServerName, which is not overridden.
            final StringBuilder url = new StringBuilder();
            int serverPort = getServerPort();
            // A negative port falls back to 80 before the default-port check.
            if (serverPort < 0) {
                serverPort = 80;
            }
            url.append(scheme);
            url.append("://");
            url.append(getServerName());
            if((scheme.equals("http") && (serverPort != 80))
                    || ((scheme.equals(HTTPS)) && (serverPort != 443))) {
                url.append(':');
                url.append(serverPort);
            }
            url.append(getRequestURI());
            return new StringBuffer(url);
        }
    }

}
