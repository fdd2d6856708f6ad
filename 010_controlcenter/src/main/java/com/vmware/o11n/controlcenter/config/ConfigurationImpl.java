/*
 * Resolves every app-server and control-center path from one install root, which is injected as
 * the ch.dunes.install-path property followed by "/app-server". Control-center paths sit in the
 * sibling configuration directory, reached through "..", so the returned Files are not normalised.
 * Named settings go through AbstractConfiguration into the state file under that directory.
 */
package com.vmware.o11n.controlcenter.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.springframework.beans.factory.annotation.Value;

public class ConfigurationImpl extends AbstractConfiguration {

    /**
     * Spring converts the resolved string to a File; for example, an install path of /opt/x gives
     * /opt/x/app-server.
     */
    @Value("${ch.dunes.install-path}/app-server")
    private File appServerRoot;

    @Override
    public File getLog4jConfigFile() {
        return new File(appServerRoot, "conf/log4j.xml");
    }

    @Override
    public File getServerDir() {
        return appServerRoot;
    }

    @Override
    public File getControlCenterLocalAuthFile() {
        return new File(getControlCenterDir(), "conf/local.properties");
    }

    @Override
    public File getServerSetEnvFile() {
        return new File(appServerRoot, "bin/setenv.sh");
    }

    @Override
    public File getServerPidFile() {
        // On Windows the pid file is under the server bin directory; elsewhere it is a fixed
        // absolute path that does not depend on the install root.
        if ( SystemUtils.IS_OS_WINDOWS ) {
            return new File(getServerDir(), "bin/app-server.pid");
        }

        return new File("/var/lib/vco/app-server/logs/tcserver.pid");
    }

    @Override
    public File getKeystoreFile() {
        return new File(appServerRoot, "conf/security/jssecacerts");
    }

    @Override
    public File getVmoPropertiesFile() {
        return new File(appServerRoot, "conf/vmo.properties");
    }

    @Override
    public File getControlCenterDir() {
        // With the root /opt/x/app-server this gives /opt/x/app-server/../configuration, which
        // resolves to /opt/x/configuration.
        return new File(appServerRoot, "../configuration");
    }

    @Override
    public File getConfiguratorPasswordFile() {
        // This points into the same conf directory as getControlCenterDir, but the path is spelled
        // out here instead of calling that method.
        return new File(appServerRoot, "../configuration/conf/passwd.properties");
    }

    @Override
    public Map<String, File> getBrowsableDirs() {
        // LinkedHashMap keeps insertion order, so callers see the keys in the order they are put.
        Map<String, File> map = new LinkedHashMap<>();

        map.put("app-server-logs", new File(getServerDir(), "logs"));
        map.put("plugins", new File(getServerDir(), "plugins"));
        map.put("controlcenter-logs", new File(getControlCenterDir(), "logs"));
        // The temp directory comes from the JVM property, not from the install root.
        map.put("controlcenter-tmp", new File(System.getProperty("java.io.tmpdir")));

        return map;
    }

    @Override
    public File getSsoPropertiesFile() {
        return new File(appServerRoot, "conf/sso.properties");
    }

    @Override
    public File getCafePropertiesFile() {
        return new File(appServerRoot, "conf/cafe.properties");
    }

    @Override
    public File getControlCenterState() {
        // getConfig and setConfig in AbstractConfiguration open this file.
        return new File(getControlCenterDir(), "conf/controlcenter.properties");
    }

}
