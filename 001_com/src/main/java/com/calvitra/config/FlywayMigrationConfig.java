/*
 * Replaces the startup migration step with a repair followed by a migrate on the same Flyway
 * instance.
 */
package com.calvitra.config;

import org.springframework.boot.flyway.autoconfigure.FlywayMigrationStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FlywayMigrationConfig {

    @Bean
    public FlywayMigrationStrategy cleanMigrateStrategy() {
        return flyway -> {
            // Repair runs first, so failed history entries don't block migrate.
            flyway.repair();
            flyway.migrate();
        };
    }

}
