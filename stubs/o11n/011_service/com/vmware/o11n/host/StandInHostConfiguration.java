// Stand-in for the server's host (application server, security and session services, session keys, workflow engine and
// its task checks, integrity checker, stored actions, a plug-in host with no plug-ins): the host beans the service layer
// autowires, started by Bootstrap through -Dcom.vmware.o11n.host-configuration=com.vmware.o11n.host.StandInHostConfiguration.
package com.vmware.o11n.host;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.login.DelegatableUserToken;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.IServerModeChecker;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ServerModeCheckerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;
import ch.dunes.vso.sdk.api.TenantAwareUsernamePasswordToken;
import ch.dunes.workflow.engine.mbean.notification.jms.DunesObjectJMSNotificationHelper;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.ITokenValidationProvider;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.session.ISessionManager;
import com.vmware.o11n.security.session.ISessionRegistry;
import com.vmware.o11n.security.session.SessionKeyFactory;
import com.vmware.o11n.service.IScriptModuleManagementService;
import com.vmware.o11n.service.cluster.ClusterTaskCenter;
import com.vmware.o11n.service.cluster.IClusterFailoverService;
import com.vmware.o11n.service.cluster.VcoServerInstanceIdHolder;
import com.vmware.o11n.service.event.PluginsInstalledEvent;
import com.vmware.o11n.service.ldap.ILdapCenter;
import com.vmware.o11n.service.metrics.LocalAccessFilter;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.metrics.MetricsExportingServlet;
import com.vmware.o11n.service.support.AuthenticationHelper;
import com.vmware.o11n.service.workflow.runtime.IWorkflowEngine;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;

@Configuration
public class StandInHostConfiguration {
    @Autowired
    private ObjectProvider<ClusterTaskCenter> taskCenter;

    @Autowired
    private VcoServerInstanceIdHolder instanceIdHolder;

    /** The engine's task check: takes in the stored tasks of this node, drops those suspended, cancelled or deleted. */
    @Scheduled(fixedDelay = 2000)
    public void checkTasks() throws DunesServerException {
        taskCenter.getObject().scheduleStoredTasks(instanceIdHolder.getInstanceId());
        taskCenter.getObject().checkTasks();
    }

    @Bean
    public KeyStoreManager keyStoreManager() {
        return new KeyStoreManager();
    }

    @Bean
    public IServerModeChecker serverModeChecker() {
        return new KeyStoreIntegrityChecker();
    }

    @Bean
    public SecurityService securityService() {
        return new SecurityService();
    }

    @Bean
    public SessionKeyFactory sessionKeyFactory() {
        return new SessionKeyFactory() {
            // one key per user: the principal's name
            public Object createPrincipalKey(IUserToken user, AccessPointType accessType) {
                return user.getPrincipal();
            }
        };
    }

    @Bean
    public AuthenticationHelper authenticationHelper() {
        return new AuthenticationHelper();
    }

    @Bean
    public DunesObjectJMSNotificationHelper notificationHelper() {
        return new DunesObjectJMSNotificationHelper();
    }

    @Bean
    public IWorkflowEngine workflowEngine() {
        return new WorkflowEngine();
    }

    @Bean
    public IScriptModuleManagementService scriptModuleManagementService() {
        return new IScriptModuleManagementService() {
            // no stored actions in this host
            public ScriptModule getScriptModule(String moduleName, String actionName) {
                return null;
            }

            public ScriptModule getScriptModuleById(String id) {
                return null;
            }

            public ScriptModuleContent getScriptModuleContent(ScriptModule module) {
                return null;
            }
        };
    }

    @Bean
    public NoPluginScriptingSDK scriptingSDK() {
        return new NoPluginScriptingSDK();
    }

    /** This host installs no plug-ins: once the context has started, they are all in. */
    @Bean
    public ApplicationListener<ContextRefreshedEvent> pluginsInstalled() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            public void onApplicationEvent(ContextRefreshedEvent event) {
                event.getApplicationContext().publishEvent(new PluginsInstalledEvent(event.getApplicationContext()));
            }
        };
    }

    @Bean
    public IClusterFailoverService clusterFailoverService() {
        return new IClusterFailoverService() {
            // a single node: no node's interactions are orphaned
            public Collection<WorkflowInput> getWorkflowInputsOrphaned() {
                return Collections.emptyList();
            }
        };
    }

    @Bean
    public ITokenValidationProvider tokenValidationProvider() {
        return new ITokenValidationProvider() {
            // directory logins carry no delegated token to re-check
            public boolean validate(DelegatableUserToken<? extends IUserToken> token, Collection<? extends GrantedAuthority> authorities) {
                return true;
            }
        };
    }

    /** Serves the metrics servlet behind LocalAccessFilter on o11n.metrics.host:o11n.metrics.port (127.0.0.1:8281). */
    @Bean(destroyMethod = "stop")
    public Server metricsServer() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(System.getProperty("o11n.metrics.host", "127.0.0.1"));
        connector.setPort(Integer.getInteger("o11n.metrics.port", 8281));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addFilter(LocalAccessFilter.class, "/metrics/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(MetricsExportingServlet.class, "/metrics/*").setInitOrder(-1);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * The server's key store (javax.net.ssl.keyStore) opens with its password and holds a key entry
     * whose certificate is currently valid.
     */
    static class KeyStoreIntegrityChecker implements IServerModeChecker {
        public void checkServerIntegrity() throws ServerModeCheckerException {
            String path = System.getProperty("javax.net.ssl.keyStore");
            String password = System.getProperty("javax.net.ssl.keyStorePassword", "");
            try {
                KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
                InputStream in = new FileInputStream(path);
                try {
                    store.load(in, password.toCharArray());
                } finally {
                    in.close();
                }
                for (String alias : Collections.list(store.aliases())) {
                    if (store.isKeyEntry(alias) && store.getCertificate(alias) instanceof X509Certificate) {
                        ((X509Certificate) store.getCertificate(alias)).checkValidity();
                        return;
                    }
                }
            } catch (Exception e) {
                throw new ServerModeCheckerException("Server key store " + path + " is not usable: " + e);
            }
            throw new ServerModeCheckerException("Server key store " + path + " holds no key entry");
        }
    }

    /**
     * Logs users in against the directory (ILdapCenter); members of the group named by
     * ch.dunes.ldap.vso-admin-group get admin rights; sessions live in memory.
     */
    public static class SecurityService implements VcoSecurityService, ISessionRegistry, ISessionManager {
        @Autowired
        private ILdapCenter ldapCenter;

        private final Map<String, IVcoUserToken> sessions = new ConcurrentHashMap<String, IVcoUserToken>();

        public IVcoUserToken authenticate(IUserToken token, final boolean openSession) {
            if (!(token instanceof IUsernamePasswordToken)) {
                throw new BadCredentialsException("No credentials for " + token.getPrincipal());
            }
            final IUsernamePasswordToken credentials = (IUsernamePasswordToken) token;
            final String tenant = token instanceof TenantAwareUsernamePasswordToken ? ((TenantAwareUsernamePasswordToken) token).getTenant() : null;
            LdapUser user = ldapCenter.loginUser(new TenantAwareUsernamePasswordToken() {
                public String getTenant() {
                    return tenant;
                }

                public String getUserName() {
                    return credentials.getUserName();
                }

                public char[] getPassword() {
                    return credentials.getPassword();
                }

                public Object getPrincipal() {
                    return credentials.getPrincipal();
                }
            });
            if (user == null) {
                throw new BadCredentialsException("Unknown user " + credentials.getUserName());
            }
            String adminGroup = System.getProperty("ch.dunes.ldap.vso-admin-group");
            LdapElement admins = adminGroup == null ? null : ldapCenter.findLdapElement(tenant, adminGroup);
            return open(credentials.getUserName(), user.getDistinguishedName(), tenant, admins != null && user.isMemberOf(admins), openSession);
        }

        private IVcoUserToken open(final String name, final String dn, final String tenant, final boolean admin, boolean openSession) {
            final String sessionId = openSession ? UUID.randomUUID().toString() : null;
            IVcoUserToken token = new IVcoUserToken() {
                private static final long serialVersionUID = 1L;

                public Object getPrincipal() {
                    return name;
                }

                public String getSessionId() {
                    return sessionId;
                }

                public String getTenant() {
                    return tenant;
                }

                public Object getToken() {
                    return sessionId;
                }

                public VSOUser getVcoUser() {
                    return new VSOUser(this, name, dn, tenant, admin);
                }

                public Collection<? extends GrantedAuthority> getAuthorities() {
                    return Collections.emptyList();
                }
            };
            if (sessionId != null) {
                sessions.put(sessionId, token);
            }
            return token;
        }

        public IVcoUserToken loadTokenForSession(String sessionId) {
            return sessionId == null ? null : sessions.get(sessionId);
        }

        public IVcoUserToken forkSession(String sessionId) {
            IVcoUserToken token = sessions.get(sessionId);
            return token == null ? null : open(String.valueOf(token.getPrincipal()), token.getVcoUser().getDistinguishedName(), token.getTenant(),
                    token.getVcoUser().hasAdminRights(), true);
        }

        public void invalidateUserSession(String sessionId, String reason) {
            sessions.remove(sessionId);
        }

        public void forceUserSessionRelease(String sessionId) {
            sessions.remove(sessionId);
        }

        public boolean areEquivalent(IUserToken user, IVcoUserToken sessionToken) {
            return sessionToken != null && String.valueOf(user.getPrincipal()).equals(String.valueOf(sessionToken.getPrincipal()));
        }

        public DelegatableUserToken<? extends IUserToken> delegateTokenFor(String sessionId) {
            return null;
        }

        public void createDelegatableToken(String sessionId, Object token) {
        }

        public List<String> listAllSessions() {
            return new ArrayList<String>(sessions.keySet());
        }

        public IVcoUserToken loadTokenFor(String sessionId, boolean touch) {
            return loadTokenForSession(sessionId);
        }
    }

    /**
     * A run stores its token (state waiting, the parameters as content) and waits at one user
     * interaction; the answer completes the run with the answered values as content and reports its
     * end to the workflow statistics.
     */
    static class WorkflowEngine implements IWorkflowEngine {
        @Autowired
        private IWorkflowRuntimeService runtime;

        @Autowired
        private MetricAccess metrics;

        public WorkflowToken executeNewWorkflow(String workflowId, String workflowTokenId, Collection<WorkflowTokenAttribute> parameters,
                WorkflowExecutionSecurityContext context) throws DunesServerException {
            return start(workflowId, workflowTokenId, parameters, context, null);
        }

        private WorkflowToken start(String workflowId, String workflowTokenId, Collection<WorkflowTokenAttribute> parameters,
                WorkflowExecutionSecurityContext context, String taskId) throws DunesServerException {
            WorkflowToken token = new WorkflowToken(workflowTokenId);
            token.setTaskId(taskId);
            token.setName(workflowId);
            token.setWfExecutionStack(workflowId);
            token.setGlobalState("waiting");
            token.setStartDate(new Date());
            WorkflowTokenContent content = new WorkflowTokenContent(null);
            content.setXmlAttributeStacks(toXml(parameters));
            token = runtime.insertWorkflowToken(token, content, context);
            WorkflowInput input = new WorkflowInput(null);
            input.setName(workflowId);
            input.setWorkflowId(workflowId);
            input.setWorkflowTokenId(token.getId());
            input.setCreationDate(new Date());
            WorkflowInputContent inputContent = new WorkflowInputContent(null);
            inputContent.setXmlContent("<input/>");
            runtime.insertNewWorkflowInput(input, inputContent);
            return token;
        }

        public WorkflowToken executeNewWorkflowFromTask(String workflowId, Collection<WorkflowTokenAttribute> parameters,
                WorkflowExecutionSecurityContext context, String taskId) throws DunesServerException {
            return start(workflowId, null, parameters, context, taskId);
        }

        public WorkflowToken debugNewWorkflow(String workflowId, Collection<WorkflowTokenAttribute> parameters,
                WorkflowExecutionSecurityContext context, DebugOptions options) throws DunesServerException {
            return executeNewWorkflow(workflowId, null, parameters, context);
        }

        public void answerWorkflowInput(String workflowInputId, Collection<WorkflowTokenAttribute> attributes, String userName, String tenantId)
                throws DunesServerException {
            WorkflowInput input = runtime.getWorkflowInputForId(workflowInputId);
            if (input == null) {
                throw new DunesServerException("No user interaction " + workflowInputId);
            }
            WorkflowToken token = runtime.getWorkflowTokenForId(input.getWorkflowTokenId());
            WorkflowTokenContent content = runtime.getWorkflowTokenContent(token);
            content.setXmlAttributeStacks(toXml(attributes));
            token.setGlobalState(WorkflowToken.STATE_COMPLETED);
            runtime.updateWorkflowTokenWithContent(token, content);
            runtime.deleteWorkflowInput(input);
            metrics.workflowCompleteRate().mark();
            metrics.workflowStatistics().markExecutionCompleted(token.getId());
        }

        private static String toXml(Collection<WorkflowTokenAttribute> attributes) {
            StringBuilder xml = new StringBuilder("<attributes>");
            if (attributes != null) {
                for (WorkflowTokenAttribute attribute : attributes) {
                    xml.append("<attribute name=\"").append(attribute.getName()).append("\" type=\"").append(attribute.getType()).append("\">")
                            .append(attribute.getValue()).append("</attribute>");
                }
            }
            return xml.append("</attributes>").toString();
        }
    }
}
