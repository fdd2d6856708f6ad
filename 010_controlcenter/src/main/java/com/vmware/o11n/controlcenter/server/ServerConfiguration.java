/*
 * Bean with getters and setters for the server version, the installed plugin list and the auth,
 * database and engine settings; ConfigExporter.export fills every field.
 */
package com.vmware.o11n.controlcenter.server;

import com.vmware.o11n.controlcenter.authentication.AuthConfig;
import com.vmware.o11n.controlcenter.database.DatabaseConfig;
import com.vmware.o11n.controlcenter.engine.EngineConfig;
import com.vmware.o11n.controlcenter.plugins.PluginConfig;

import java.util.List;

/**
 * 
 * Container for all server's configuration, to be exported or imported.
 *
 */
public class ServerConfiguration {

    /**
     * Read from VersionReader during export.
     */
    private String version;
    
    private List<PluginConfig> installedPlugins;
    private AuthConfig authConfig;
    private DatabaseConfig databaseConfig;
    private EngineConfig engineConfig;
    
    public List<PluginConfig> getInstalledPlugins() {
        return installedPlugins;
    }
    
    /**
     * Setters store the given references as they are, so a list or config object changed by the
     * caller later is seen here too.
     */
    public void setInstalledPlugins(List<PluginConfig> installedPlugins) {
        this.installedPlugins = installedPlugins;
    }
    
    public AuthConfig getAuthConfig() {
        return authConfig;
    }
    
    public void setAuthConfig(AuthConfig authConfig) {
        this.authConfig = authConfig;
    }
    
    public DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }
    
    public void setDatabaseConfig(DatabaseConfig databaseConfig) {
        this.databaseConfig = databaseConfig;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

	public EngineConfig getEngineConfig() {
		return engineConfig;
	}

	public void setEngineConfig(EngineConfig engineConfig) {
		this.engineConfig = engineConfig;
	}
}
