/*
 * Assembles and holds the service layer's Spring context. start() registers this configuration
 * plus any host configuration classes listed in a system property, publishes the context in a
 * static field and refreshes it; getBean reads that field for code outside Spring, and stop()
 * closes and clears it. The bean methods build the database connection, schema script, JPA factory
 * and transaction manager from system properties, then the LDAP, logging, metric and cluster
 * beans, while configureTasks adds a reconnect poll to the shared scheduler.
 */
package com.vmware.o11n.service.spring.bootstrap;

import ch.dunes.util.EncryptHelper;

import com.vmware.o11n.service.ITaskManagementService;
import com.vmware.o11n.service.ServerChecker;
import com.vmware.o11n.service.cluster.ClusterTaskCenter;
import com.vmware.o11n.service.cluster.NodeManager;
import com.vmware.o11n.service.cluster.VcoServerInstanceIdHolder;
import com.vmware.o11n.service.ldap.LdapCenterImpl;
import com.vmware.o11n.service.logging.LoggingServiceImpl;
import com.vmware.o11n.service.metrics.MetricAccessImpl;
import com.vmware.o11n.service.metrics.MetricRegistryFactoryBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.util.StringUtils;

/**
 * Starts the server's service layer: one Spring context with the services of
 * com.vmware.o11n.service, the JPA repositories over the database, transactions, scheduling and
 * MBean export, and keeps it for code that is not wired by Spring (getBean).
 * <p>
 * Settings are system properties: database.url (default jdbc:postgresql://localhost:5432/o11n),
 * database.username and database.password (default postgres; encoded.vco.db.password, encrypted
 * with ch.dunes.encryption-key as the control center writes it, comes first), database.driverClassName,
 * hibernate.dialect, hibernate.hbm2ddl.auto (default update), ch.dunes.ldap.properties-path
 * (default conf/{providerType}.properties). The host's own pieces (workflow engine, security and
 * session services, plug-in host, ...) come from the @Configuration classes named, comma
 * separated, in com.vmware.o11n.host-configuration: keystore manager, integrity checker, change
 * notifier, authentication helper and the host interfaces the services autowire.
 */
@Configuration
@ComponentScan("com.vmware.o11n.service")
@EnableJpaRepositories("com.vmware.o11n.service.repository")
@EnableTransactionManagement
@EnableScheduling
@EnableMBeanExport
public class Bootstrap implements SchedulingConfigurer {
    private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);

    public static final String HOST_CONFIGURATION = "com.vmware.o11n.host-configuration";

    /**
     * Volatile so getBean, which does not synchronize, sees the context published by start() or
     * cleared by stop() on other threads.
     */
    private static volatile ApplicationContext context;

    /**
     * Injected into the configuration instance and used by configureTasks both as the task's
     * target and as its trigger.
     */
    @Autowired
    private ServerChecker serverChecker;

    public static void main(String[] args) {
        final AnnotationConfigApplicationContext started = start();
        // The shutdown hook closes the context when the JVM exits, which runs destroy methods such
        // as the scheduler's shutdown.
        started.registerShutdownHook();
        log.info("Server services started.");
    }

    /**
     * Builds and refreshes the context with this configuration and the host's.
     */
    public static synchronized AnnotationConfigApplicationContext start() {
        List<Class<?>> configurations = new ArrayList<Class<?>>();
        // Bootstrap is always registered first, so the context still starts when the property is
        // unset or empty, which yields no further names.
        configurations.add(Bootstrap.class);
        for (String name : StringUtils.commaDelimitedListToStringArray(System.getProperty(HOST_CONFIGURATION, ""))) {
            try {
                // Names are trimmed, so a list written with spaces after the commas still loads
                // each class.
                configurations.add(Class.forName(name.trim()));
            } catch (ClassNotFoundException e) {
                // Thrown before any context is created, so the static field keeps its previous
                // value.
                throw new IllegalArgumentException("Host configuration class not found: " + name, e);
            }
        }
        AnnotationConfigApplicationContext started = new AnnotationConfigApplicationContext();
        started.register(configurations.toArray(new Class<?>[configurations.size()]));
        // Published before refresh, so beans that call getBean while the context is being
        // refreshed already reach it.
        context = started;
        try {
            started.refresh();
        } catch (RuntimeException e) {
            // A failed refresh clears the field, so later getBean calls fail with "The server is
            // not started" rather than using a half-built context.
            context = null;
            throw e;
        }
        return started;
    }

    /**
     * Closes the context started by start().
     */
    public static synchronized void stop() {
        // The instanceof test also covers null, so stop() without a start, or called twice, only
        // clears the field.
        if (context instanceof AnnotationConfigApplicationContext) {
            ((AnnotationConfigApplicationContext) context).close();
        }
        context = null;
    }

    public static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    public static <T> T getBean(String name, Class<T> type) {
        return context().getBean(name, type);
    }

    private static ApplicationContext context() {
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same context even if stop() runs meanwhile.
        ApplicationContext current = context;
        if (current == null) {
            throw new IllegalStateException("The server is not started");
        }
        return current;
    }

    /**
     * Besides the @Scheduled methods, the authentication provider is polled (ServerChecker as
     * trigger) until it answers; its connection event makes the node ready.
     */
    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        // Inside a @Configuration class this call returns the container's singleton scheduler
        // bean, so the @Scheduled methods and the reconnect task share one pool.
        registrar.setScheduler(taskScheduler());
        // ServerChecker serves as the Trigger: its next execution time decides when tryReconnect
        // runs again, and a null time ends the polling.
        registrar.addTriggerTask(new Runnable() {
            @Override
            public void run() {
                serverChecker.tryReconnect();
            }
        }, serverChecker);
    }

    @Bean(destroyMethod = "shutdown")
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Four threads serve the @Scheduled methods and the reconnect poll together; a
        // long-running task holds one of them until it returns.
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("server-scheduler-");
        return scheduler;
    }

    @Bean
    public DataSource dataSource() {
        // DriverManagerDataSource opens a new JDBC connection on each request rather than pooling
        // them.
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName(System.getProperty("database.driverClassName", "org.postgresql.Driver"));
        // Defaults target a local PostgreSQL database; each can be overridden by the matching
        // system property.
        dataSource.setUrl(System.getProperty("database.url", "jdbc:postgresql://localhost:5432/o11n"));
        dataSource.setUsername(System.getProperty("database.username", "postgres"));
        String encoded = System.getProperty("encoded.vco.db.password");
        dataSource.setPassword(encoded != null ? EncryptHelper.decrypt(encoded) : System.getProperty("database.password", "postgres"));
        return dataSource;
    }

    /**
     * Creates the tables the native SQL reads besides the entities' tables (o11n-schema.sql).
     */
    @Bean
    public DataSourceInitializer schemaInitializer(DataSource dataSource) {
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        // The script runs against the data source when the initializer starts; with the
        // populator's defaults a failing statement throws and stops startup.
        initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("o11n-schema.sql")));
        return initializer;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        // Only entity classes under this package are mapped; the repository interfaces enabled by
        // @EnableJpaRepositories rely on them.
        factory.setPackagesToScan("com.vmware.o11n.service.domain");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        Properties jpa = new Properties();
        jpa.setProperty("hibernate.dialect", System.getProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect"));
        // With the default update, Hibernate adds missing tables and columns at startup but does
        // not drop existing ones.
        jpa.setProperty("hibernate.hbm2ddl.auto", System.getProperty("hibernate.hbm2ddl.auto", "update"));
        factory.setJpaProperties(jpa);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        // Binds @Transactional work to the JPA entity manager factory built above.
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public LdapCenterImpl ldapCenter() {
        LdapCenterImpl ldapCenter = new LdapCenterImpl();
        // The default path keeps the literal placeholder {providerType}; it is passed to
        // LdapCenterImpl unchanged here.
        ldapCenter.setLdapPropertiesPath(System.getProperty("ch.dunes.ldap.properties-path", "conf/{providerType}.properties"));
        return ldapCenter;
    }

    @Bean
    public LoggingServiceImpl loggingService() {
        return new LoggingServiceImpl();
    }

    @Bean
    public MetricRegistryFactoryBean metricRegistry() {
        MetricRegistryFactoryBean factory = new MetricRegistryFactoryBean();
        factory.setDomain("com.vmware.o11n.metrics");
        factory.setJvm(true);
        return factory;
    }

    @Bean
    public MetricAccessImpl metricAccess() {
        return new MetricAccessImpl();
    }

    @Bean
    public VcoServerInstanceIdHolder instanceIdHolder() {
        return new VcoServerInstanceIdHolder();
    }

    @Bean
    public NodeManager nodeManager(VcoServerInstanceIdHolder instanceIdHolder, ServerChecker serverChecker) {
        // Both parameters are resolved from the context: the instance id holder bean defined above
        // and the ServerChecker bean found elsewhere in the context.
        NodeManager nodeManager = new NodeManager(instanceIdHolder);
        nodeManager.setServerChecker(serverChecker);
        return nodeManager;
    }

    /**
     * This node's task scheduler, kept in step with the stored tasks by the engine's checks.
     */
    @Bean
    public ClusterTaskCenter taskCenter(NodeManager nodeManager, ITaskManagementService taskManagementService) {
        // ITaskManagementService has no bean method in this class, so it must come from the
        // component scan or a host configuration class.
        ClusterTaskCenter taskCenter = new ClusterTaskCenter();
        taskCenter.setNodeService(nodeManager);
        taskCenter.setTaskManagementService(taskManagementService);
        return taskCenter;
    }
}
