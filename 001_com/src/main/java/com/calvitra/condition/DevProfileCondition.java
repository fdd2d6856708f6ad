/*
 * Matches only when no active profile is "staging", "production" or "on-premise".
 */
package com.calvitra.condition;

import java.util.Arrays;

import org.springframework.core.env.Environment;

/**
 * This will return true if none of the active profiles is staging, production or on-premise
 */
public class DevProfileCondition extends ProfileCondition {

    @Override
    protected boolean matchProfiles( final Environment environment ) {
        // allMatch on an empty stream is true, so the condition also matches when no profile is
        // active.
        return Arrays.stream( environment.getActiveProfiles() )
                .allMatch(env -> (!env.equals("staging" ) && !env.equals( "production" ) && !env.equals("on-premise")));
    }

}
