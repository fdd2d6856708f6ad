/*
 * Builds the shared InfluxDB client bean from the influxdb.url and influxdb.database properties,
 * and only when the influxdb.enabled property allows it.
 */
package com.calvitra.config;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;

/**
 * Spring matches this when influxdb.enabled is present and not false; otherwise no InfluxDB bean
 * exists.
 */
@Configuration
@ConditionalOnProperty(value = "influxdb.enabled")
public class InfluxDBConfig {
    @Value("${influxdb.url}")
    private String databaseURL;
    @Value("${influxdb.database}")
    private String databaseName;
    @Value("${influxdb.enabled}")
    private boolean influxEnabled;

    @Autowired
    private ResourceLoader resourceLoader;

    @Bean
    public InfluxDB influxDB() {
        InfluxDB influxDB = InfluxDBFactory.connect(databaseURL);
        influxDB.setDatabase(databaseName);
        influxDB.setRetentionPolicy("");
        // With batching off, each write goes to the server at once instead of being buffered.
        influxDB.disableBatch();
        return influxDB;
    }
}
