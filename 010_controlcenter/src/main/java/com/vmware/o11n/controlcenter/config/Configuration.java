/*
 * Defines where the control center finds app-server and control-center files, and how it reads and
 * writes named settings. ConfigurationImpl derives paths from an install root, and
 * DevConfigurationImpl takes each path from a property.
 */
package com.vmware.o11n.controlcenter.config;

import java.io.File;
import java.util.Map;

public interface Configuration {

    File getLog4jConfigFile();

    File getServerDir();

    File getControlCenterDir();

    File getServerPidFile();

    File getKeystoreFile();

    File getVmoPropertiesFile();

    File getServerSetEnvFile();

    File getSsoPropertiesFile();

    File getCafePropertiesFile();

    File getConfiguratorPasswordFile();

    String getConfig(String name);

    void setConfig(String name, String value);

    Map<String, File> getBrowsableDirs();

    File getControlCenterState();

    File getControlCenterLocalAuthFile();

}
