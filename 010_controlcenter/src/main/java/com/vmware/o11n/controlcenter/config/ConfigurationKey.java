package com.vmware.o11n.controlcenter.config;

/**
 * Shared names of settings and values used for authentication mode.
 */
public class ConfigurationKey {

    public static final String USE_LEGACY_CONFIG = "cc.use-legacy-config";
    public static final String AUTH_MODE_PROP = "config.auth.mode";
    public static final String AUTH_LEGACY = "legacy";
    public static final String AUTH_VAMI = "vami";
    public static final String AUTH_DEV = "dev";

}
