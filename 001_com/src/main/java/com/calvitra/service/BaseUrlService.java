package com.calvitra.service;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Service to determine and provide the base URL of the application.
 */
@Service
public class BaseUrlService {
    private static final Logger log = LoggerFactory.getLogger(BaseUrlService.class);
    private volatile String cachedBaseUrl; // used to cache the base URL
    private final Environment env;

    /**
     * Sets the base URL for the application if it hasn't been set yet.
     * This method uses double-checked locking to ensure thread safety and prevent redundant calculations.
     *
     * @param request The HttpServletRequest to determine the base URL from
     */
    public void setBaseUrl(HttpServletRequest request) {
        if (this.cachedBaseUrl == null) {
            synchronized (this) {
                if (this.cachedBaseUrl == null) {
                    this.cachedBaseUrl = determineBaseUrl(request);
                    log.info("Determined and cached base URL: {}", this.cachedBaseUrl);
                }
            }
        }
    }

    /**
     * Retrieves the cached base URL of the application.
     *
     * @return The base URL of the application
     * @throws IllegalStateException if the base URL hasn't been determined yet
     */
    public String getBaseUrl() {
        if (this.cachedBaseUrl == null) {
            throw new IllegalStateException("Base URL not yet determined. Make sure a request has been processed first.");
        }
        return this.cachedBaseUrl;
    }

    /**
     * Determines the base URL of the application based on the current request and forwarded headers.
     * This method prioritizes forwarded headers over the request's server name, scheme, and port.
     *
     * @param request The HttpServletRequest to determine the base URL from
     * @return A string representing the base URL (protocol://host[:port])
     */
    private String determineBaseUrl(HttpServletRequest request) {
        String forwardedHost = request.getHeader("X-Forwarded-Host") != null
                ? request.getHeader("X-Forwarded-Host")
                : request.getServerName();

        String forwardedProto = request.getHeader("X-Forwarded-Proto") != null
                ? request.getHeader("X-Forwarded-Proto")
                : request.getScheme();

        String forwardedPort = request.getHeader("X-Forwarded-Port") != null
                ? request.getHeader("X-Forwarded-Port")
                : String.valueOf(request.getServerPort());

        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append(forwardedProto).append("://").append(forwardedHost);

        if (usePortInUrl()) {
            // Use HTTPS default port if the connection is HTTPS
            if(forwardedProto.equals("https")){
                forwardedPort = "443";
            }
            baseUrl.append(":").append(forwardedPort);
            return baseUrl.toString();
        }

        if (!isDefaultPort(forwardedProto, Integer.parseInt(forwardedPort))) {
            baseUrl.append(":").append(forwardedPort);
        }

        return baseUrl.toString();
    }

    /**
     * Checks if the given scheme and port combination represents a default port.
     *
     * @param scheme The URL scheme (http or https)
     * @param port The port number
     * @return true if it's a default port, false otherwise
     */
    private boolean isDefaultPort(String scheme, int port) {
        return (scheme.equals("http") && port == 80) ||
                (scheme.equals("https") && port == 443);
    }

    /**
     * Whether the port is always added to the base URL.
     * @return the configured flag, true when the property isn't set
     */
    private boolean usePortInUrl() {
        return env.getProperty("saml.usePortInRelyingPartyRegistrationId", Boolean.class, Boolean.TRUE);
    }

    public BaseUrlService(Environment env) {
        this.env = env;
    }

}
