/*
 * Base of the profile conditions: a bean or configuration applies when matchProfiles accepts the
 * active profiles of the environment.
 */
package com.calvitra.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.core.env.Environment;

public abstract class ProfileCondition implements Condition {

    @Override
    public boolean matches( final ConditionContext context, final AnnotatedTypeMetadata metadata ) {
        return matchProfiles( context.getEnvironment() );
    }

    protected abstract boolean matchProfiles( final Environment environment );
}
