/*
 * Answers whether the Spring environment runs under the on-premise profile; other beans use it to
 * choose single-install or per-account lookups.
 */
package com.calvitra.infrastructure;

import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Component;

@Component
public class ProfileHelper implements ProfileInfo {

    private final Environment environment;

    @Override
    public boolean isOnPremiseProfile() {
        // Checks the active profiles, or the default profiles when none are active.
        return environment.acceptsProfiles(Profiles.of("on-premise"));
    }

    public ProfileHelper(Environment environment) {
        this.environment = environment;
    }
}
