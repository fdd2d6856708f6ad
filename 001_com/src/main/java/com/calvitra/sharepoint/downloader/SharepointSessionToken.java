/*
 * Session-scoped bean that reads the SharePoint access token, refresh token and expiry from HTTP
 * session attributes. Its class-based proxy lets singleton services hold it and resolve the
 * current request's session at call time.
 */
package com.calvitra.sharepoint.downloader;

import com.calvitra.docrepostarter.responses.AccessTokenResponse;

import jakarta.servlet.http.HttpSession;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SharepointSessionToken {
    private final HttpSession httpSession;

    public AccessTokenResponse getAuthorizationTokens() {
        // Builds a new response on each call from current attributes; an absent attribute becomes
        // null, and a non-String value throws ClassCastException.
        return new AccessTokenResponse (
                (String) httpSession.getAttribute("accessToken"),
                (String) httpSession.getAttribute("refreshToken"),
                (String) httpSession.getAttribute("expiresIn"));
    }

    public HttpSession getHttpSession() {
        return httpSession;
    }

    public SharepointSessionToken(final HttpSession httpSession) {
        this.httpSession = httpSession;
    }
}
