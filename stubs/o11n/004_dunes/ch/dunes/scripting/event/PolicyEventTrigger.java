// Stand-in for the scripting engine's policy trigger event: a named event with its properties.
package ch.dunes.scripting.event;

import java.util.Properties;

public class PolicyEventTrigger {
    private final String name;
    private final Properties properties;

    public PolicyEventTrigger(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public Properties getProperties() {
        return properties;
    }
}
