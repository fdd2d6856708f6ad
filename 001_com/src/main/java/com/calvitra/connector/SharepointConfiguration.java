/*
 * Serves SharePoint credentials from the current session user's account through the
 * DocumentConfiguration getters. It stores no values: every getter reads the settings afresh, so
 * results follow whichever user is logged in. The scope is derived by appending SCOPE to the
 * account's site URL.
 */
package com.calvitra.connector;

import com.calvitra.llm.SharepointSettings;
import com.calvitra.service.AuthenticationService;

import org.springframework.stereotype.Component;

@Component
public class SharepointConfiguration implements DocumentConfiguration {
    // Appended to the site URL; includes offline access
    public static final String SCOPE = "/.default%20offline_access";
    private final AuthenticationService authenticationService;

    public SharepointConfiguration(AuthenticationService authService) {
        this.authenticationService = authService;
    }

    @Override
    public String getTenant() {
        return getSharepointSettings().getTenantId();
    }

    @Override
    public String getClientId() {
        return getSharepointSettings().getClientId();
    }

    @Override
    public String getRedirectUrl() {
        return getSharepointSettings().getRedirectUrl();
    }

    @Override
    public String getClientSecret() {
        return getSharepointSettings().getClientSecret();
    }

    @Override
    public String getScope() {
        // For a site URL S this returns S/.default%20offline_access; the %20 is an already encoded
        // space.
        return getSharepointSettings().getSiteUrl() + SCOPE;
    }

    public SharepointSettings getSharepointSettings() {
        // Walks session user, then account, then settings on each call, so every getter needs an
        // active session.
        return authenticationService.getSessionUser().getAccount().getSharepointSettings();
    }
}
