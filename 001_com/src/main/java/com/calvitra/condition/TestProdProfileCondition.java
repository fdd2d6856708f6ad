/*
 * Matches only when one of the active profiles is "staging" or "production".
 */
package com.calvitra.condition;

import java.util.Arrays;

import org.springframework.core.env.Environment;

public class TestProdProfileCondition extends ProfileCondition {

    @Override
    protected boolean matchProfiles( final Environment environment ) {
        return Arrays.stream( environment.getActiveProfiles() )
                .anyMatch( env -> env.equals( "staging" ) || env.equals( "production" ) );
    }

}
