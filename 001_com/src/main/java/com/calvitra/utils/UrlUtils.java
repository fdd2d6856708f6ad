/*
 * Builds base URLs. One keeps the scheme, host and port of a given URL under a new path; the other
 * rebuilds the request's origin, switching to https behind a proxy.
 */
package com.calvitra.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class UrlUtils {

    private UrlUtils() {}

    /**
     * Query and fragment of url are dropped; a URL with no explicit port has port -1, which the
     * builder leaves out; a malformed url returns null.
     */
    public static String generateURL(String url, String path) {
        URI uri = null;
        try {
            uri = new URI(url);
            UriComponents uriComponents = null;
            uriComponents = UriComponentsBuilder
                    .newInstance()
                    .scheme(uri.getScheme())
                    .host(uri.getHost())
                    .port(uri.getPort())
                    .path(path).build();
            return uriComponents.toString();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static String extractBaseUrl(HttpServletRequest request) throws URISyntaxException {
        URI uri = new URI(request.getRequestURL().toString());
        // Any X-Forwarded-Proto value, whatever it says, forces https and drops the port; the
        // request path is never kept.
        boolean isProxied = request.getHeader("X-Forwarded-Proto") != null;
        UriComponents uriComponents = null;
            uriComponents = UriComponentsBuilder
                    .newInstance()
                    .scheme(isProxied ? "https" : uri.getScheme())
                    .host(uri.getHost())
                    .port(isProxied ? -1 : uri.getPort())
                    .build();
        return uriComponents.toString();
    }

}
