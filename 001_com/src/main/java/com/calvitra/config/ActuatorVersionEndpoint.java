/*
 * Exposes a read-only actuator endpoint with id "version". It reports the application version,
 * build timestamp and build hash, read from environment properties.
 */
package com.calvitra.config;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * This class is so that we can easily get the server-version from spring actuators
 */
@Component
@Endpoint( id = "version" )
@AllArgsConstructor
public class ActuatorVersionEndpoint {

    private final Environment environment;

    @ReadOperation
    public Map< String, Object > info() {
        // A missing property gives null, and the HashMap keeps it as the value, so all three keys
        // are always present.
        final Map< String, Object > details = new HashMap<>();
        details.put( "version", environment.getProperty("info.app.version") );
        details.put( "buildTimestamp", environment.getProperty("info.app.buildTimestamp") );
        details.put( "buildHash", environment.getProperty("info.app.buildHash") );

        return details;
    }
}
