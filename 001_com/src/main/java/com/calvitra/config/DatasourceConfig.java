/*
 * Sets up the primary database: a Hikari pool, a JPA entity manager factory over it, and a
 * transaction manager bound to that factory. All three are @Primary, so unqualified injections of
 * these types receive them. A further bean exposes the pool to JMX when it is a Tomcat pool.
 */
package com.calvitra.config;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManagerFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.DataSourceProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Repository scanning uses the basePackages list below. Entity scanning uses the separate list in
 * entityManagerFactory.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(
        entityManagerFactoryRef = "entityManagerFactory",
        basePackages = {
                "com.calvitra.domain",
                "com.calvitra.vtwatchwords.domain",
                "com.calvitra.locksystem.domain",
                "com.calvitra.rag",
                "com.calvitra.rag.domain",
                "com.calvitra.uploader",
                "com.calvitra.uploader.domain",
                "com.calvitra.notification.sse.repository"
        }
)

public class DatasourceConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceConfig.class);

    // Properties under spring.datasource.primary are bound onto the returned pool after this
    // method returns, so configured values override the settings made here.
    @Bean( name = "readabilitydb" )
    @Primary
    @ConfigurationProperties(prefix = "spring.datasource.primary")
    public HikariDataSource primaryDataSource() {
        final HikariDataSource dataSource =
                DataSourceBuilder.create()
                        .type(HikariDataSource.class)
                        .build();
        // Caps the pool at 20 connections and warns of a leak when a connection is held longer
        // than 120000 ms (two minutes).
        dataSource.setMaximumPoolSize(20);
        dataSource.setPoolName("HikariPool-WriterDB");
        dataSource.setLeakDetectionThreshold(120000);
        return dataSource;
    }

    @Primary
    @Bean( name = "entityManagerFactory" )
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(
            final EntityManagerFactoryBuilder builder,
            @Qualifier( "readabilitydb" ) final DataSource dataSource ) {
        // Entities are scanned only in these packages, under the persistence unit "vtreadability".
        return builder.dataSource( dataSource ).packages(
                "com.calvitra.domain",
                "com.calvitra.vtwatchwords.domain",
                "com.calvitra.locksystem.domain",
                "com.calvitra.rag.domain",
                "com.calvitra.uploader.domain",
                "com.calvitra.notification.sse.persistence"
        )
                .properties(jpaProperties())
                .persistenceUnit( "vtreadability" )
                .build();
    }

    private Map< String, Object > jpaProperties() {
        // Maps camelCase names to snake_case, so a field userEmail becomes the column user_email.
        final Map< String, Object > props = new HashMap<>();
        props.put(
                "hibernate.physical_naming_strategy",
                "org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy"
        );
        return props;
    }

    @Primary
    @Bean( name = "transactionManager" )
    public PlatformTransactionManager transactionManager(
            @Qualifier( "entityManagerFactory" ) final EntityManagerFactory entityManagerFactory ) {
        // Transactions run through the factory above, and so against the readabilitydb pool.
        return new JpaTransactionManager( entityManagerFactory );
    }

    /**
     * Exposes the pool to JMX when the data source is a Tomcat pool.
     *
     * @return the JMX pool if there is one, null otherwise.
     */
    @Primary
    @Bean( name = "readability.dataSourceMBean" )
    public Object readabilityDataSourceMBean(final DataSource dataSource ) {
        // A Hikari pool is not a DataSourceProxy, so with it this returns null. If createPool
        // fails to connect, the failure is logged and null is returned as well.
        if ( dataSource instanceof DataSourceProxy ) {
            try {
                return ( (DataSourceProxy) dataSource ).createPool().getJmxPool();
            } catch ( final SQLException ex ) {
                LOGGER.warn( "\n\nCannot expose DataSource to JMX (could not connect)\n\n" );
            }
        }
        return null;
    }
}
