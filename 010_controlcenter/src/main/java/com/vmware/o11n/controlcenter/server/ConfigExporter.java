/*
 * Assembles a ServerConfiguration from the product version and freshly constructed engine,
 * database and auth config objects, plus one plugin entry whose link is built from the caller's
 * URI builder.
 */
package com.vmware.o11n.controlcenter.server;

import ch.dunes.util.VersionReader;

import com.vmware.o11n.controlcenter.authentication.AuthConfig;
import com.vmware.o11n.controlcenter.config.Configuration;
import com.vmware.o11n.controlcenter.database.DatabaseConfig;
import com.vmware.o11n.controlcenter.engine.EngineConfig;
import com.vmware.o11n.controlcenter.plugins.PluginConfig;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.UriComponentsBuilder;

public class ConfigExporter {
    
    @Autowired
    private Configuration configuration;

    public ServerConfiguration export(UriComponentsBuilder builder) {
        ServerConfiguration res = new ServerConfiguration();
        res.setVersion(VersionReader.getVersion());
        res.setEngineConfig(engineConfig());
        res.setDatabaseConfig(databaseConfig());
        res.setAuthConfig(authConfig());
        res.setInstalledPlugins(installedPlugins(builder));
        return res;
    }

    private List<PluginConfig> installedPlugins(UriComponentsBuilder builder) {
        // path appends to the caller's builder, so that builder carries this segment afterwards;
        // {dar} is filled by buildAndExpand below.
        builder.path("/fs/app-server/plugins/{dar}");
        // TODO link the downloads
        PluginConfig plugin = new PluginConfig();
        plugin.setBuildNumber("2");
        plugin.setEnabled(true);
        // With {dar} set to p1.dar, the href ends in /fs/app-server/plugins/p1.dar after whatever
        // base the builder held.
        plugin.setHref(builder.buildAndExpand("p1.dar").toString());
        plugin.setVersion("1.0.0");
        // Singleton list: callers cannot add to it.
        return Collections.<PluginConfig>singletonList(plugin);
    }

    private AuthConfig authConfig() {
        return new AuthConfig();
    }

    private DatabaseConfig databaseConfig() {
        return new DatabaseConfig();
    }

    private EngineConfig engineConfig() {
        return new EngineConfig();
    }

    public void createSnapshot(UriComponentsBuilder builder, OutputStream outputStream,
            String password) {
        // TODO not implemented yet
    }
    
    
}
