/*
 * Creates the engine's Spring beans and drives two periodic jobs from them. jmsServer starts an
 * in-VM broker that binds its connection factory and topic into the map registry, and
 * localConnectionFactory reads the factory back from there, so the broker has started before that
 * lookup. The shared factory center, registered by class name through the nested registrar, is
 * given to the script launcher and the policy center together with the host's logging service. The
 * policy center and the operations processor are injected back into fields of this class, where
 * the two scheduled methods call them.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.BootWorkflowResumeListener;
import ch.dunes.workflow.engine.mbean.WorkflowResumeProcessor;
import ch.dunes.workflow.engine.mbean.WorkflowTokenStore;
import ch.dunes.workflow.engine.mbean.helper.WorkflowsHolder;
import ch.dunes.workflow.engine.mbean.notification.jms.DunesObjectJMSNotificationHelper;

import com.vmware.o11n.integration.initialization.NodeService;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.session.SessionKeyFactory;
import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.repository.WorkflowTokenOperationRepository;
import com.vmware.o11n.service.repository.WorkflowTokenRepository;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;
import com.vmware.o11n.service.workflow.runtime.WorkflowTokenOperationsProcessor;

import java.nio.file.Files;
import java.util.Arrays;

import javax.jms.ConnectionFactory;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.registry.MapBindingRegistry;
import org.hornetq.core.remoting.impl.invm.InVMAcceptorFactory;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.jms.server.config.impl.ConnectionFactoryConfigurationImpl;
import org.hornetq.jms.server.config.impl.JMSConfigurationImpl;
import org.hornetq.jms.server.config.impl.TopicConfigurationImpl;
import org.hornetq.jms.server.embedded.EmbeddedJMS;
import org.hornetq.spi.core.naming.BindingRegistry;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * The scripting and workflow engine beans of the server, for Bootstrap's host configurations
 * (-Dcom.vmware.o11n.host-configuration=ch.dunes.scripting.handler.mbean.EngineConfiguration): the
 * in-VM JMS broker (localConnectionFactory, /topic/PolicyEventBusTopic), the shared factory
 * center, the script launcher, the policy center (stopping policies found in the stopping state
 * every 2 s), the workflow holder, the resume of unfinished workflows once the server is ready and
 * the operations queued on runs (cancels), applied every 2 s.
 * The host supplies the security and session services, the change notifier and the node service.
 */
@Configuration
@EnableScheduling
@Import(EngineConfiguration.SharedFactoryCenterRegistrar.class)
public class EngineConfiguration {

    /**
     * The same bean that policyCenter() builds, injected back into this field so the scheduled
     * check can reach it.
     */
    @Autowired
    private PolicyCenterService policyCenter;

    /**
     * Built by workflowTokenOperationsProcessor() and called by processWorkflowTokenOperations.
     */
    @Autowired
    private WorkflowTokenOperationsProcessor workflowTokenOperationsProcessor;

    /**
     * Name-to-object map that the broker binds its factory and topic into; localConnectionFactory
     * and the tests look them up by binding name.
     */
    @Bean
    public BindingRegistry bindingRegistry() {
        return new MapBindingRegistry();
    }

    /**
     * Started while the bean is created, so any startup failure, including the temp directory not
     * being made, aborts the context; stop runs on close.
     */
    @Bean(destroyMethod = "stop")
    public EmbeddedJMS jmsServer(BindingRegistry bindingRegistry) throws Exception {
        // With persistence off, messages live only in memory; with security off, clients connect
        // without credentials.
        ConfigurationImpl core = new ConfigurationImpl();
        core.setPersistenceEnabled(false);
        core.setSecurityEnabled(false);
        core.setJMXManagementEnabled(false);
        // nothing is persisted: the directories only hold the broker's lock, one set per start
        String directory = Files.createTempDirectory("o11n-jms").toString();
        core.setJournalDirectory(directory);
        core.setBindingsDirectory(directory);
        core.setPagingDirectory(directory);
        core.setLargeMessagesDirectory(directory);
        // The only acceptor is in-VM, so no network port is opened and only clients in this JVM
        // can connect.
        core.getAcceptorConfigurations().add(new TransportConfiguration(InVMAcceptorFactory.class.getName()));
        // The key in-vm is the connector name that the connection factory lists, so the two must
        // match.
        core.getConnectorConfigurations().put("in-vm", new TransportConfiguration(InVMConnectorFactory.class.getName()));
        JMSConfigurationImpl jms = new JMSConfigurationImpl();
        jms.getConnectionFactoryConfigurations().add(
                new ConnectionFactoryConfigurationImpl("localConnectionFactory", false, Arrays.asList("in-vm"), "/localConnectionFactory"));
        // The test fetches the topic from the registry under exactly this binding.
        jms.getTopicConfigurations().add(new TopicConfigurationImpl("PolicyEventBusTopic", "/topic/PolicyEventBusTopic"));
        EmbeddedJMS server = new EmbeddedJMS();
        server.setConfiguration(core);
        server.setJmsConfiguration(jms);
        server.setRegistry(bindingRegistry);
        server.start();
        return server;
    }

    @Bean
    public ConnectionFactory localConnectionFactory(EmbeddedJMS jmsServer) {
        // Reads the object bound under the binding given to localConnectionFactory in jmsServer,
        // so the two names must stay equal.
        return (ConnectionFactory) jmsServer.lookup("/localConnectionFactory");
    }

    @Bean
    public ScriptLauncherImpl scriptLauncher(ISharedFactoryCenter factoryCenter, ILoggingService loggingService) {
        ScriptLauncherImpl launcher = new ScriptLauncherImpl();
        launcher.setFactoryCenter(factoryCenter);
        launcher.setLoggingService(loggingService);
        return launcher;
    }

    @Bean
    public PolicyCenterService policyCenter(ISharedFactoryCenter factoryCenter, ILoggingService loggingService, NodeService nodeService,
            DunesObjectJMSNotificationHelper jmsNotificationHelper, ObjectProvider<VcoSecurityService> securityService) {
        PolicyCenterService center = new PolicyCenterService();
        center.setFactoryCenter(factoryCenter);
        center.setLoggingService(loggingService);
        center.setNodeService(nodeService);
        center.setJmsNotificationHelper(jmsNotificationHelper);
        // The security service is optional: getIfAvailable gives null when the host defines no
        // such bean.
        center.setSecurityService(securityService.getIfAvailable());
        // The server factory client gets the center itself, so it is created only after every
        // other service is set.
        center.setFactory(new VSOServerFactoryClient(center));
        return center;
    }

    /**
     * fixedDelay counts the 2000 ms from the end of the previous run, so the scheduler never
     * overlaps two passes of the same method.
     */
    @Scheduled(fixedDelay = 2000)
    public void checkForStoppingPolicies() throws DunesServerException {
        policyCenter.checkForStoppingPolicies();
    }

    /** Applies the operations (cancels) queued on the runs while the server runs. */
    @Scheduled(fixedDelay = 2000)
    public void processWorkflowTokenOperations() throws DunesServerException {
        // Because the method is public, it can also be called directly, as the test does from
        // eight threads at once, so such a call can run alongside the scheduled pass.
        workflowTokenOperationsProcessor.processPendingWorkflowTokenOperations();
    }

    /**
     * Stopped on context close; the logging service doubles as the script log handler, and the
     * security service may be null, as for the policy center.
     */
    @Bean(destroyMethod = "stop")
    public WorkflowsHolder workflowsHolder(SessionKeyFactory sessionKeyFactory, ILoggingService loggingService, MetricAccess metrics,
            ObjectProvider<VcoSecurityService> securityService) {
        WorkflowsHolder holder = new WorkflowsHolder();
        holder.setSessionKeyFactory(sessionKeyFactory);
        holder.setScriptLogHandler(loggingService);
        holder.setMetrics(metrics);
        holder.setSecurityService(securityService.getIfAvailable());
        return holder;
    }

    @Bean
    public WorkflowResumeProcessor workflowResumeProcessor(WorkflowTokenRepository tokens, IWorkflowRuntimeService runtime,
            WorkflowsHolder workflowsHolder) {
        // Pairs a WorkflowTokenStore built over the token repository and the runtime with the same
        // holder bean.
        return new WorkflowResumeProcessor(new WorkflowTokenStore(tokens, runtime), workflowsHolder);
    }

    @Bean
    public WorkflowTokenOperationsProcessor workflowTokenOperationsProcessor(WorkflowTokenOperationRepository operations,
            IWorkflowRuntimeService runtime, MetricAccess metrics) {
        return new WorkflowTokenOperationsProcessor(operations, runtime, metrics);
    }

    @Bean
    public BootWorkflowResumeListener bootWorkflowResumeListener() {
        return new BootWorkflowResumeListener();
    }

    /**
     * The shared factory center is package private to its module: declared by class name, its
     * session services are given through its constructor.
     */
    static class SharedFactoryCenterRegistrar implements ImportBeanDefinitionRegistrar {
        /**
         * A string class name needs no compile-time access to the package-private class; with
         * AUTOWIRE_CONSTRUCTOR, Spring resolves each constructor argument by type from the
         * context.
         */
        @Override
        public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
            registry.registerBeanDefinition("sharedFactoryCenter",
                    BeanDefinitionBuilder.genericBeanDefinition("ch.dunes.model.connection.SharedFactoryCenter")
                            .setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR).getBeanDefinition());
        }
    }
}
