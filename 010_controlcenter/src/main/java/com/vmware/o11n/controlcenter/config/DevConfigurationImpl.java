/*
 * Takes every path from its own devmode.* property, so the app can run against any directory
 * layout. Only the local auth file is derived, from the configured control-center directory. Named
 * settings still go through AbstractConfiguration into the file bound to
 * devmode.controlCenterStateFile.
 */
package com.vmware.o11n.controlcenter.config;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;

public class DevConfigurationImpl extends AbstractConfiguration {

    /**
     * Spring resolves each devmode placeholder and converts the string to a File.
     */
    @Value("${devmode.controlCenterStateFile}")
    private File controlCenterState;

    @Value("${devmode.log4jConfigFile}")
    private File log4jConfigFile;

    @Value("${devmode.serverDir}")
    private File serverDir;

    @Value("${devmode.serverPidFile}")
    private File serverPidFile;

    @Value("${devmode.keystoreFile}")
    private File keystoreFile;

    @Value("${devmode.vmoPropertiesFile}")
    private File vmoPropertiesFile;

    @Value("${devmode.configuratorPasswordFile}")
    private File configuratorPasswordFile;

    @Value("${devmode.cafePropertiesFile}")
    private File cafePropertiesFile;

    @Value("${devmode.ssoPropertiesFile}")
    private File ssoPropertiesFile;

    @Value("${devmode.controlCenterDir}")
    private File controlCenterDir;

    @Value("${devmode.serverSetEnvFile}")
    private File serverSetEnvFile;

    @Override
    public File getLog4jConfigFile() {
        return log4jConfigFile;
    }

    @Override
    public File getServerDir() {
        return serverDir;
    }

    @Override
    public File getControlCenterDir() {
        return controlCenterDir;
    }

    @Override
    public File getServerPidFile() {
        return serverPidFile;
    }

    @Override
    public File getKeystoreFile() {
        return keystoreFile;
    }

    @Override
    public File getServerSetEnvFile() {
        return serverSetEnvFile;
    }

    @Override
    public File getVmoPropertiesFile() {
        return vmoPropertiesFile;
    }

    @Override
    public File getControlCenterLocalAuthFile() {
        // Unlike the other getters, this path is derived: with controlCenterDir /dev/cc it is
        // /dev/cc/conf/local.properties, the same layout ConfigurationImpl uses.
        return new File(getControlCenterDir(), "conf/local.properties");
    }

    @Override
    public File getConfiguratorPasswordFile() {
        return configuratorPasswordFile;
    }

    @Override
    public Map<String, File> getBrowsableDirs() {
        // Returns one immutable entry, so callers cannot add directories, unlike the four-entry
        // map in ConfigurationImpl.
        return Collections.singletonMap("app-server" , getServerDir());
    }

    @Override
    public File getSsoPropertiesFile() {
        return ssoPropertiesFile;
    }

    @Override
    public File getCafePropertiesFile() {
        return cafePropertiesFile;
    }

    @Override
    public File getControlCenterState() {
        // This is the file that getConfig and setConfig read and save.
        return controlCenterState;
    }
}
