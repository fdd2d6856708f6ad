/*
 * Runs Flyway once, when this configuration bean is initialised, against the `insightsdb` data
 * source. Scripts come from `classpath:/db/vtinsights/migration`, and migration history is kept in
 * the `schema_version` table.
 */
package com.calvitra.vtinsights.config;

import jakarta.annotation.PostConstruct;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FlywayManualInitializer {

    private final DataSource insightsdb;

    public FlywayManualInitializer(@Qualifier("insightsdb") DataSource insightsdb) {
        this.insightsdb = insightsdb;
    }

    @PostConstruct
    public void migrateFlyway() {
        FluentConfiguration configuration = Flyway.configure()
                .dataSource(insightsdb)
                .locations("classpath:/db/vtinsights/migration")
                .table("schema_version");
        
        Flyway flyway = new Flyway(configuration);
        // `repair` runs first. It removes failed-migration entries and realigns recorded
        // checksums, so `migrate` does not stop on validation errors left by those entries.
        flyway.repair();
        flyway.migrate();
    }
}
