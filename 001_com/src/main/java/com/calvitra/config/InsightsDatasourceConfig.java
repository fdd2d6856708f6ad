/*
 * Sets up a second persistence stack for the insights domain: a Hikari pool bound from
 * spring.datasource.secondary, an entity manager factory for the vtinsights unit on that pool, and
 * a JPA transaction manager on that factory. The three beans are chained by bean name through
 * qualifiers. The repository scan is pointed at the last two, so insights repositories never use
 * the default data source.
 */
package com.calvitra.config;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManagerFactory;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(
        entityManagerFactoryRef = "insightsEntityManagerFactory",
        transactionManagerRef = "insightsTransactionManager",
        basePackages = { "com.calvitra.vtinsights.domain" }
)

public class InsightsDatasourceConfig {

    // Properties under the prefix are bound after this method returns, so they can override the
    // pool size and name set here.
    @Bean(name = "insightsdb")
    @ConfigurationProperties(prefix = "spring.datasource.secondary")
    public HikariDataSource secondaryDataSource() {
        HikariDataSource dataSource = DataSourceBuilder.create()
                .type(HikariDataSource.class)
                .build();
        dataSource.setMaximumPoolSize(20);
        dataSource.setPoolName("HikariPool-InsightsDB");
        // 60000 ms: a connection held for longer than a minute is logged as a possible leak.
        dataSource.setLeakDetectionThreshold(60000);
        return dataSource;
    }

    @Bean(name = "insightsEntityManagerFactory")
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(
            EntityManagerFactoryBuilder builder, @Qualifier("insightsdb") DataSource dataSource) {
        return builder
                .dataSource(dataSource)
                .packages("com.calvitra.vtinsights.domain")
                .properties(jpaProperties())
                .persistenceUnit("vtinsights")
                .build();
    }

    private Map<String, Object> jpaProperties() {
        Map<String, Object> props = new HashMap<>();
        // Maps camelCase fields to snake_case names, so a field expiresOn maps to column
        // expires_on.
        props.put("hibernate.physical_naming_strategy",
                "org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy");
        return props;
    }

    // The qualifier picks the insights factory by bean name rather than any other
    // EntityManagerFactory in the context.
    @Bean(name = "insightsTransactionManager")
    public PlatformTransactionManager transactionManager(
            @Qualifier("insightsEntityManagerFactory") EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

}
