// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.core.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigurationService {

    private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

    private ConfigurationService() {
    }

    public static <T> T get(Class<T> configClass) {
        return configClass.cast(CONFIGURATIONS.get(configClass));
    }

    public static <T> void register(Class<T> configClass, T configuration) {
        CONFIGURATIONS.put(configClass, configuration);
    }
}
