/*
 * Each test class builds its own context with start(), which turns on Hibernate's create-drop and
 * the test profile, so every class begins with an empty schema that is dropped again when the
 * context closes. The database beans are delegated to a private Bootstrap instance while Spring
 * supplies their parameters, so the entity manager factory receives the data source bean and the
 * transaction manager the factory bean. Service implementations are plain instances; the failover
 * service and the access-rights verifier are anonymous doubles.
 */
package com.vmware.o11n.service;

import ch.dunes.workflow.engine.mbean.notification.jms.DunesObjectJMSNotificationHelper;

import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.ClientObjectAccessRights;
import ch.dunes.model.workflow.WorkflowInput;

import com.codahale.metrics.MetricRegistry;
import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.service.cluster.IClusterFailoverService;
import com.vmware.o11n.service.cluster.NodeManager;
import com.vmware.o11n.service.cluster.VcoServerInstanceIdHolder;
import com.vmware.o11n.service.impl.ResourceElementManagementServiceImpl;
import com.vmware.o11n.service.impl.TaskManagementServiceImpl;
import com.vmware.o11n.service.impl.WorkflowRuntimeServiceImpl;
import com.vmware.o11n.service.metrics.MetricAccessImpl;
import com.vmware.o11n.service.security.AccessRightsVerifier;
import com.vmware.o11n.service.support.AuthenticationHelper;
import com.vmware.o11n.service.logging.LoggingServiceImpl;
import com.vmware.o11n.service.purge.PurgeLogEventAdaptor;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.Collection;
import java.util.Collections;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The persistence part of the server's context (Bootstrap's database beans, on the o11n test
 * database, schema created for the test) with the services under test and doubles of the host's
 * pieces. The access-rights double grants Execute on every workflow except "forbidden".
 */
@Configuration
@Profile(ServiceTestContext.PROFILE)
@EnableJpaRepositories("com.vmware.o11n.service.repository")
@EnableTransactionManagement
public class ServiceTestContext {
    /** Test configurations carry this profile so that the server's component scan (Bootstrap) leaves them out. */
    public static final String PROFILE = "service-test";

    private final Bootstrap bootstrap = new Bootstrap();

    public static AnnotationConfigApplicationContext start() {
        // A JVM-wide system property, set before the context starts so that the schema is created
        // at startup and dropped on close; it stays set for any later context in the same JVM.
        System.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        return start(ServiceTestContext.class);
    }

    public static AnnotationConfigApplicationContext start(Class<?> configuration) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The profile must be active before register, because the @Profile condition on the
        // configuration class is checked when it is registered; otherwise the class would be
        // skipped and no beans defined.
        context.getEnvironment().setActiveProfiles(PROFILE);
        context.register(configuration);
        // refresh creates all singleton beans, so a bean that cannot be built makes start itself
        // fail.
        context.refresh();
        return context;
    }

    @Bean
    public DataSource dataSource() {
        return bootstrap.dataSource();
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        return bootstrap.entityManagerFactory(dataSource);
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return bootstrap.transactionManager(entityManagerFactory);
    }

    @Bean
    public LoggingServiceImpl loggingService() {
        return new LoggingServiceImpl();
    }

    @Bean
    public ResourceElementManagementServiceImpl resourceElementManagementService() {
        return new ResourceElementManagementServiceImpl();
    }

    @Bean
    public PurgeLogEventAdaptor logEventPurgeAdaptor() {
        return new PurgeLogEventAdaptor();
    }

    @Bean
    public DunesObjectJMSNotificationHelper notificationHelper() {
        return new DunesObjectJMSNotificationHelper();
    }

    @Bean
    public WorkflowRuntimeServiceImpl workflowRuntimeService() {
        return new WorkflowRuntimeServiceImpl();
    }

    @Bean
    public TaskManagementServiceImpl taskManagementService() {
        return new TaskManagementServiceImpl();
    }

    @Bean
    public MetricRegistry metricRegistry() {
        return new MetricRegistry();
    }

    @Bean
    public MetricAccessImpl metricAccess() {
        return new MetricAccessImpl();
    }

    @Bean
    public NodeManager nodeManager() {
        // Builds its own id holder instead of using the instanceIdHolder bean; both carry
        // test-node, which TaskManagementServiceImplTest expects as a stored task's running
        // instance id.
        return new NodeManager(new VcoServerInstanceIdHolder("test-node"));
    }

    @Bean
    public VcoServerInstanceIdHolder instanceIdHolder() {
        return new VcoServerInstanceIdHolder("test-node");
    }

    /**
     * Declared with the concrete type so tests can fetch it by TestSecurityService.class and read
     * its recorded calls.
     */
    @Bean
    public TestSecurityService securityService() {
        return new TestSecurityService();
    }

    @Bean
    public AuthenticationHelper authenticationHelper() {
        return new AuthenticationHelper();
    }

    @Bean
    public IClusterFailoverService clusterFailoverService() {
        // Reports no orphaned workflow inputs.
        return new IClusterFailoverService() {
            @Override
            public Collection<WorkflowInput> getWorkflowInputsOrphaned() {
                return Collections.emptyList();
            }
        };
    }

    @Bean
    public AccessRightsVerifier accessRightsVerifier() {
        return new AccessRightsVerifier() {
            @Override
            public boolean hasRights(ModelObjectHandle handle, IVcoUserToken userToken, AccessRightsActions action) {
                // Any action on any object is allowed except on the object whose id is forbidden;
                // TaskManagementServiceImplTest expects NotAuthorizedException for a task on that
                // workflow.
                return !"forbidden".equals(handle.getId());
            }

            @Override
            public boolean isOwner(ModelObjectHandle handle, IVcoUserToken userToken) {
                // Every caller counts as owner, and collectAccessRights returns an empty rights
                // object.
                return true;
            }

            @Override
            public ClientObjectAccessRights collectAccessRights(ModelObjectHandle handle, IVcoUserToken userToken) {
                return new ClientObjectAccessRights();
            }
        };
    }
}
