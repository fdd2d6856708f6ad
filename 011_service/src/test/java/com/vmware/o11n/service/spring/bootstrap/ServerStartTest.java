/*
 * Starts the whole server once through Bootstrap and then drives its services from outside. The
 * server runs with the host configuration plus one extra configuration class, the demo directory,
 * a PKCS12 key store that keytool generates during setup, and a metrics listener. The tests cover
 * metrics access by caller address, directory login and group membership, workflow runs with a
 * user interaction and a cancellation, a stored action, log purging through JMX, the access-rights
 * interceptor, task scheduling and the daily server checks. Every test reaches the running beans
 * through Bootstrap.getBean, so all of them share one database and one task scheduler. The system
 * properties are set before the server starts, and the ones listed are cleared after it stops.
 */
package com.vmware.o11n.service.spring.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.sdk.ISDKModuleFactory;
import ch.dunes.model.task.Task;
import ch.dunes.model.util.invokers.ServerCheckerInvoker;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.TenantAwareUsernamePasswordToken;

import com.vmware.o11n.model.support.SecurityContext;
import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.support.SecurityContextHolder;
import com.vmware.o11n.service.IScriptModuleManagementService;
import com.vmware.o11n.service.ITaskManagementService;
import com.vmware.o11n.service.workflow.runtime.IScriptModuleRuntimeService;
import com.vmware.o11n.service.IUserManagementService;
import com.vmware.o11n.service.ServerChecker;
import com.vmware.o11n.service.cluster.ClusterTaskCenter;
import com.vmware.o11n.service.domain.VmoAccessrights;
import com.vmware.o11n.service.ldap.ILdapCenter;
import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.repository.AccessRightsRepository;
import com.vmware.o11n.service.repository.WorkflowTokenOperationRepository;
import com.vmware.o11n.service.security.AccessRightsInterceptor;
import com.vmware.o11n.service.tasks.TaskCenter;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;

import javax.management.ObjectName;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.BadCredentialsException;

/**
 * The server as its start runs it (Bootstrap, the host stand-ins, the demo directory, a key store
 * made with keytool, the metrics servlet) and the jobs run against it.
 */
class ServerStartTest {
    /**
     * Names of the system properties that are cleared after the server stops, so that later
     * classes in the same JVM do not see them.
     */
    private static final String[] PROPERTIES = { Bootstrap.HOST_CONFIGURATION, "ch.dunes.ldap.demo", "ch.dunes.ldap.properties-path",
            "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "o11n.metrics.host", "o11n.metrics.port" };
    /**
     * Key store written by keytool during setup. The daily-check test points the key store
     * property away from this file and then back to it.
     */
    private static File keyStore;

    /** One stored action, com.example/greet(name). */
    @Configuration
    static class StoredAction {
        @Bean
        @Primary
        public IScriptModuleManagementService storedActions() {
            final ScriptModule greet = new ScriptModule("greet-id");
            greet.setName("greet");
            greet.setResultType("string");
            greet.setParameters(Collections.singletonList(new ScriptModuleParameter(0, "name", "string")));
            final ScriptModuleContent content = new ScriptModuleContent(null, "greet-id");
            content.setScript("return 'Hello, ' + name;");
            return new IScriptModuleManagementService() {
                public ScriptModule getScriptModule(String moduleName, String actionName) {
                    // Any name other than com.example/greet gives null; the action test expects an
                    // exception for such an unknown name.
                    return "com.example".equals(moduleName) && "greet".equals(actionName) ? greet : null;
                }

                public ScriptModule getScriptModuleById(String id) {
                    return greet.getId().equals(id) ? greet : null;
                }

                public ScriptModuleContent getScriptModuleContent(ScriptModule module) {
                    // The same content is returned for any module; the only module this service
                    // ever hands out is greet.
                    return content;
                }
            };
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // A new temporary directory on each run means keytool never finds an existing store or
        // alias at this path.
        keyStore = new File(Files.createTempDirectory("o11n").toFile(), "server.p12");
        // Runs keytool from the home of the running JDK without prompting. It creates a two-day
        // RSA key pair for localhost in a new PKCS12 file, and inheritIO sends its output to the
        // test log.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-noprompt",
                "-alias", "server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
        // A nonzero exit code means no key store was written, so setup stops here.
        assertEquals(0, keytool.waitFor());
        // The property holds a comma-separated list of configuration classes; StoredAction is
        // appended so that its @Primary bean is loaded together with the host configuration.
        System.setProperty(Bootstrap.HOST_CONFIGURATION, "com.vmware.o11n.host.StandInHostConfiguration," + StoredAction.class.getName());
        System.setProperty("ch.dunes.ldap.demo", "true");
        System.setProperty("ch.dunes.ldap.properties-path", "conf/{providerType}.properties");
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        // Binding to all addresses means a request through a non-loopback address still reaches
        // this listener. A 404 in the metrics test therefore comes from the server and not from a
        // refused connection.
        System.setProperty("o11n.metrics.host", "0.0.0.0");
        // Port 0 lets the system pick a free port; get() reads the real port back from the
        // connector.
        System.setProperty("o11n.metrics.port", "0");
        System.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        // Started only after every property above is set.
        Bootstrap.start();
    }

    @AfterAll
    static void stop() {
        Bootstrap.stop();
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    private static TenantAwareUsernamePasswordToken credentials(final String user, final String password) {
        return new TenantAwareUsernamePasswordToken() {
            public String getTenant() {
                return null;
            }

            public String getUserName() {
                return user;
            }

            public char[] getPassword() {
                return password.toCharArray();
            }

            public Object getPrincipal() {
                return user;
            }
        };
    }

    private static int get(String host) throws Exception {
        // Reads the port of the first connector of the Jetty server bean, which is the port the
        // system picked for the listener.
        int port = ((ServerConnector) Bootstrap.getBean(Server.class).getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + port + "/metrics/").openConnection();
        try {
            if (connection.getResponseCode() == 200) {
                // The body is checked only on a 200. The delimiter \A matches only at the start of
                // the input, so next() returns the whole body, which must contain a "gauges" key.
                assertTrue(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"gauges\""));
            }
            // The status is returned in both cases, so a caller can assert either 200 or 404.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    void servesTheMetricsToLoopbackCallersOnly() throws Exception {
        assertEquals(200, get("127.0.0.1"));
        InetAddress remote = null;
        // Looks for an IPv4 address of an interface that is up and is not loopback. When several
        // exist, the last one found is used.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress() && nic.isUp()) {
                    remote = address;
                }
            }
        }
        // On a host with only loopback addresses, the remote half of the test is skipped, not
        // failed.
        Assumptions.assumeTrue(remote != null, "no non-loopback address");
        // The same listener, reached through the other address, answers 404, so the metrics are
        // served only to loopback callers.
        assertEquals(404, get(remote.getHostAddress()));
    }

    @Test
    void logsInAndLooksUpUsersAndGroupsOfTheDemoDirectory() throws Exception {
        ILdapCenter ldap = Bootstrap.getBean(ILdapCenter.class);
        // The right password returns the directory user with its distinguished name. A wrong
        // password raises Spring Security's BadCredentialsException.
        LdapUser jdoe = ldap.loginUser(credentials("jdoe", "jdoe-pw"));
        assertEquals("CN=jdoe,OU=Users,DC=demo", jdoe.getDistinguishedName());
        assertThrows(BadCredentialsException.class, () -> ldap.loginUser(credentials("jdoe", "wrong")));

        IUserManagementService users = Bootstrap.getBean(IUserManagementService.class);
        LdapElement operators = users.getLdapElement(null, "CN=operators,OU=Groups,DC=demo");
        // Membership is checked from the user's side, against the group that was looked up by its
        // distinguished name.
        assertTrue(users.getLdapUser(null, "CN=jdoe,OU=Users,DC=demo").isMemberOf(operators));
        assertFalse(users.getLdapUser(null, "CN=asmith,OU=Users,DC=demo").isMemberOf(operators));
    }

    @Test
    void runsAWorkflowAnswersItsInteractionAndCancelsARun() throws Exception {
        IWorkflowRuntimeService runtime = Bootstrap.getBean(IWorkflowRuntimeService.class);
        WorkflowExecutionSecurityContext asAdmin = WorkflowExecutionSecurityContext.createNew(null, new UserToken("vcoadmin", "vcoadmin-pw"));
        // Starts wf-deploy as the administrator with one string input, vm=web-1.
        WorkflowToken run = runtime.executeWorkflow("wf-deploy", Arrays.asList(new WorkflowTokenAttribute("vm", "string", "web-1")), asAdmin, null);
        // The run stops in the waiting state at a user interaction, and its input appears as
        // element text in the serialized attribute stacks.
        assertEquals("waiting", runtime.getWorkflowTokenForId(run.getId()).getGlobalState());
        assertTrue(runtime.getWorkflowTokenContent(run).getXmlAttributeStacks().contains(">web-1<"));

        WorkflowInput interaction = runtime.getWorkflowInputForWorkflowTokenId(run.getId());
        // The interaction is answered with approved=true. After that the run completes, the answer
        // is in its attribute stacks, and the interaction record is gone.
        runtime.answerWorkflowInput(interaction.getId(), Arrays.asList(new WorkflowTokenAttribute("approved", "boolean", "true")), "vcoadmin", null);
        assertEquals(WorkflowToken.STATE_COMPLETED, runtime.getWorkflowTokenForId(run.getId()).getGlobalState());
        assertTrue(runtime.getWorkflowTokenContent(run).getXmlAttributeStacks().contains("name=\"approved\""));
        assertNull(runtime.getWorkflowInputForId(interaction.getId()));

        WorkflowToken second = runtime.executeWorkflow("wf-deploy", Collections.<WorkflowTokenAttribute>emptyList(), asAdmin, null);
        // A second run is cancelled right away, and the cancel is stored as that token's first
        // operation.
        runtime.cancelWorkflow(second.getId(), new UserToken("vcoadmin", "vcoadmin-pw"));
        assertEquals("cancel", Bootstrap.getBean(WorkflowTokenOperationRepository.class).findAllOperationsByTokenId(second.getId()).get(0).getOperation());
        // Cancelling needs valid credentials: a wrong password raises the ch.dunes
        // BadCredentialsException, not Spring's.
        assertThrows(ch.dunes.util.BadCredentialsException.class, () -> runtime.cancelWorkflow(second.getId(), new UserToken("vcoadmin", "wrong")));
    }

    @Test
    void runsAStoredServerAction() throws Exception {
        IScriptModuleRuntimeService actions = Bootstrap.getBean(IScriptModuleRuntimeService.class);
        // The casts below show that the result holds the module at index 0 and its content at
        // index 1.
        DunesObject[] action = actions.getServerAction("com.example", "greet");
        StringRepresentation result = actions.executeServerAction((ScriptModule) action[0], (ScriptModuleContent) action[1], "com.example",
                new UserToken("jdoe", "jdoe-pw"), "greet", new StringRepresentation[] { new StringRepresentation("string", "Ann") }, 10, false, null);
        // The greet script from StoredAction concatenates its argument, so "Ann" gives "Hello,
        // Ann".
        assertEquals("Hello, Ann", result.getValue());
        // For an unknown action the stored-actions service returns null, and the runtime answers
        // with DunesServerException.
        assertThrows(ch.dunes.util.DunesServerException.class, () -> actions.getServerAction("com.example", "missing"));
    }

    @Test
    void purgesLogEventsByCountAndByAgeThroughTheMBean() throws Exception {
        ILoggingService logging = Bootstrap.getBean(ILoggingService.class);
        JdbcTemplate jdbc = new JdbcTemplate(Bootstrap.getBean(DataSource.class));
        // Any row left by an earlier run is deleted before the insert, so the insert cannot clash
        // on the id.
        jdbc.update("delete from vmo_workflow where id = ?", "wf-kept");
        // wf-kept is a stored workflow; wf-gone never is, and that is what the purge checks.
        jdbc.update("insert into vmo_workflow (id, name) values (?, ?)", "wf-kept", "kept");
        for (int i = 0; i < 4; i++) {
            logging.insertLogEvent(0, "step " + i, "step " + i, URIGenerator.toUri("Workflow", "wf-kept").toString(), "jdoe", "wf-kept");
            // The pause gives each event its own timestamp, so the count purge can tell which
            // events are newest.
            Thread.sleep(5);
        }
        logging.insertLogEvent(0, "gone", "gone", URIGenerator.toUri("Workflow", "wf-gone").toString(), "jdoe", "wf-gone");
        // Name under which the server registers the purge MBean on the platform MBean server.
        ObjectName purge = new ObjectName("com.vmware.o11n:name=logEventPurge");

        // With a limit of 1, an originator keeps its two newest events: of 4, 2 stay. The property
        // is cleared in finally, so later purges use the default again.
        System.setProperty("ch.dunes.max-log-events", "1");
        try {
            // The operation takes no arguments, so both the parameter array and the signature are
            // null.
            ManagementFactory.getPlatformMBeanServer().invoke(purge, "purgeLogEvents", null, null);
        } finally {
            System.clearProperty("ch.dunes.max-log-events");
        }
        // by count: the two newest of wf-kept stay; the events of a workflow no longer stored go
        assertEquals(2, logging.fetchLogEvents(query("wf-kept")).getTotalCount());
        assertEquals(0, logging.fetchLogEvents(query("wf-gone")).getTotalCount());

        // The pause puts the remaining events strictly in the past, so an expiration of 0 days
        // covers them.
        Thread.sleep(5);
        System.setProperty("com.vmware.o11n.log-events-expiration-days", "0");
        try {
            Map<?, ?> statistics = (Map<?, ?>) ManagementFactory.getPlatformMBeanServer().invoke(purge, "purgeLogEvents", null, null);
            // The statistics count the 2 events the count purge left, and the next assertion shows
            // they are gone.
            assertEquals(2, statistics.get("[Purge Log Events].processedItemsCount"));
        } finally {
            System.clearProperty("com.vmware.o11n.log-events-expiration-days");
        }
        assertEquals(0, logging.fetchLogEvents(query("wf-kept")).getTotalCount());
    }

    private static LogQuery query(String originatorId) {
        LogQuery query = new LogQuery();
        query.setOriginatorId(originatorId);
        return query;
    }

    @Test
    void refusesAnAdminOnlyCallToAPlainUser() throws Throwable {
        // A JDK proxy that returns null from every method, so only the interceptor decides whether
        // a call succeeds.
        ISDKModuleFactory target = (ISDKModuleFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ISDKModuleFactory.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        // Spring's ProxyFactory wraps the target, with the access-rights interceptor added as
        // advice; addInterface makes the proxy implement ISDKModuleFactory.
        ProxyFactory factory = new ProxyFactory(target);
        factory.addInterface(ISDKModuleFactory.class);
        factory.addAdvice(Bootstrap.getBean(AccessRightsInterceptor.class));
        ISDKModuleFactory guarded = (ISDKModuleFactory) factory.getProxy();
        VcoSecurityService security = Bootstrap.getBean(VcoSecurityService.class);
        try {
            // Authenticates the administrator and installs that token as the current security
            // context; the guarded call then goes through.
            SecurityContextHolder.installSecurityContext(new ServerSecurityContext(new SecurityContext(),
                    security.authenticate(new UserToken("vcoadmin", "vcoadmin-pw"), true), null));
            guarded.executePluginCommand("plugin", "restart");

            IVcoUserToken plain = security.authenticate(new UserToken("jdoe", "jdoe-pw"), true);
            SecurityContextHolder.installSecurityContext(new ServerSecurityContext(new SecurityContext(), plain, null));
            // The same call under the plain user's context is refused with NotAuthorizedException.
            assertThrows(NotAuthorizedException.class, () -> guarded.executePluginCommand("plugin", "restart"));
        } finally {
            // Done in finally so an installed context never stays behind for other code on this
            // thread.
            SecurityContextHolder.cleanUp();
        }
    }

    /** Hands back the actions it is given; the interceptor keeps those the caller may view. */
    interface ActionList {
        @AccessRightsFiltered(AccessRightsActions.View)
        ScriptModule[] actions();
    }

    @Test
    void filtersAnArrayResultToWhatAPlainUserMayView() throws Throwable {
        final ScriptModule viewed = new ScriptModule("ar-viewed");
        final ScriptModule hidden = new ScriptModule("ar-hidden");
        // the Operators group (jdoe's) may view the first action only
        AccessRights rights = new AccessRights(null);
        // The rights row is attached to the id of the first action only; the second action has no
        // row, so a group member cannot view it.
        rights.setOwnerId(viewed.getId());
        rights.setLdapNamespace("CN=operators,OU=Groups,DC=demo");
        rights.setRights("r");
        VmoAccessrights row = new VmoAccessrights();
        row.fromModel(rights);
        Bootstrap.getBean(AccessRightsRepository.class).save(row);
        // ProxyFactory proxies the interfaces the target implements, which is why the proxy can be
        // cast to ActionList.
        ProxyFactory factory = new ProxyFactory(new ActionList() {
            public ScriptModule[] actions() {
                return new ScriptModule[] { viewed, hidden };
            }
        });
        factory.addAdvice(Bootstrap.getBean(AccessRightsInterceptor.class));
        ActionList guarded = (ActionList) factory.getProxy();
        VcoSecurityService security = Bootstrap.getBean(VcoSecurityService.class);
        try {
            SecurityContextHolder.installSecurityContext(new ServerSecurityContext(new SecurityContext(),
                    security.authenticate(new UserToken("vcoadmin", "vcoadmin-pw"), true), null));
            // The administrator gets both actions back; the plain user gets only the one with a
            // view right.
            assertArrayEquals(new ScriptModule[] { viewed, hidden }, guarded.actions());

            SecurityContextHolder.installSecurityContext(new ServerSecurityContext(new SecurityContext(),
                    security.authenticate(new UserToken("jdoe", "jdoe-pw"), true), null));
            assertArrayEquals(new ScriptModule[] { viewed }, guarded.actions());
        } finally {
            SecurityContextHolder.cleanUp();
        }
    }

    @Test
    void schedulesAStoredTaskOfThisNodeUntilItIsSuspended() throws Exception {
        ITaskManagementService tasks = Bootstrap.getBean(ITaskManagementService.class);
        // Due in an hour, so the task is scheduled but does not run during the test.
        Task stored = insertTask(3600000L, null);
        // the engine's task check (every 2 s) takes the stored task in, and drops it once it is stored as suspended
        awaitScheduled(stored.getId(), true);
        // The task is stored with state 4; the next await then expects it to leave the schedule.
        tasks.updateTaskState(stored, 4, null);
        awaitScheduled(stored.getId(), false);
    }

    @Test
    void startsTheWorkflowOfATaskThatComesDue() throws Exception {
        ITaskManagementService tasks = Bootstrap.getBean(ITaskManagementService.class);
        // The stored parameters set vm=web-2, which later shows up in the run's attribute stacks.
        Task stored = insertTask(3600000L, "<parameter-stacks><stack><att n='vm' t='string' e='n'>web-2</att></stack></parameter-stacks>");
        awaitScheduled(stored.getId(), true);
        // moved to 3 s ahead: the task check reschedules it at its changed date
        stored.setExecutionDate(new Date(System.currentTimeMillis() + 3000L));
        // The stored task now has its new date. Until it comes due there is no run, which the next
        // line asserts.
        tasks.updateTask(stored, null);
        assertTrue(tasks.getWorkflowTokens(stored).isEmpty());
        // Polls up to 150 times 100 ms, 15 s in all, for the task to be back in the waiting state
        // after its run.
        for (int i = 0; i < 150 && tasks.getTaskForId(stored.getId()).getState() != Task.STATE_WAITING; i++) {
            Thread.sleep(100);
        }
        Task ran = tasks.getTaskForId(stored.getId());
        assertEquals(Task.STATE_WAITING, ran.getState());
        // A last execution date is set only once the task has run.
        assertNotNull(ran.getLastExecutionDate());
        // the run is the task's, as its running user, with the task's stored parameters
        Collection<WorkflowToken> runs = tasks.getWorkflowTokens(stored);
        assertEquals(1, runs.size());
        WorkflowToken run = runs.iterator().next();
        // The run's execution stack holds the id of the task's workflow.
        assertEquals("wf-deploy", run.getWfExecutionStack());
        assertTrue(Bootstrap.getBean(IWorkflowRuntimeService.class).getWorkflowTokenContent(run).getXmlAttributeStacks().contains(">web-2<"));
    }

    /** A task of vcoadmin on wf-deploy, due in the given milliseconds. */
    private static Task insertTask(long dueIn, String parameters) throws Exception {
        // Created with a null id; the task returned by insertTask is the stored one, whose id the
        // tests use.
        Task task = new Task(null);
        task.setName("deploy");
        task.setWorkflowId("wf-deploy");
        task.setExecutionDate(new Date(System.currentTimeMillis() + dueIn));
        task.setRunningUserName("vcoadmin");
        task.setRunningPassword("vcoadmin-pw");
        task.setParameters(parameters);
        return Bootstrap.getBean(ITaskManagementService.class).insertTask(task, null);
    }

    private static void awaitScheduled(String taskId, boolean expected) throws Exception {
        // Reads the private scheduledTasks map of TaskCenter by reflection, from the
        // ClusterTaskCenter bean.
        Field field = TaskCenter.class.getDeclaredField("scheduledTasks");
        field.setAccessible(true);
        Map<?, ?> scheduled = (Map<?, ?>) field.get(Bootstrap.getBean(ClusterTaskCenter.class));
        // Polls up to 100 times 100 ms, 10 s in all, which spans several of the 2 s task checks.
        for (int i = 0; i < 100 && scheduled.containsKey(taskId) != expected; i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, scheduled.containsKey(taskId));
    }

    @Test
    void theServerCheckersInvokerReadsTheServerType() throws Exception {
        // An invoker built here with new reports the running server as standalone.
        assertEquals("standalone", new ServerCheckerInvoker().getServerType());
    }

    @Test
    void theDailyCheckPassesWithTheKeyStoreAndFailsWithout() {
        ServerChecker checker = Bootstrap.getBean(ServerChecker.class);
        // Passes while the key store property points at the file keytool wrote; checkLicense must
        // return without throwing.
        assertTrue(checker.hasCertificate());
        checker.checkLicense();
        assertNotNull(Bootstrap.getBean(ServerChecker.class));

        // Points the property at a file that does not exist, so both checks fail. The finally
        // block restores the real path for the other tests.
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath() + ".missing");
        try {
            assertFalse(checker.hasCertificate());
            assertFalse(checker.serverIntegrityOk());
        } finally {
            System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        }
    }
}
