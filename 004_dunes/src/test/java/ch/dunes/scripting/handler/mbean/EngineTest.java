/*
 * Integration tests that boot the whole engine on a local PostgreSQL schema and drive script
 * execution, policy handlers and item watchers, trigger events on the in-VM topic, run statistics,
 * the operations pass and the resume after a restart. Setup starts Bootstrap twice. The first
 * start recreates the tables as node-2, inserts rows marked as run by node-1 along with queued
 * operations, then stops. The second start keeps the tables, so its resume on server ready finds
 * those rows. All tests share the static context, runtime and rows, and each test that needs a
 * running row adds its own through leftByNode1.
 */
package ch.dunes.scripting.handler.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.dunes.Policy;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.scripting.server.script.TriggerEventWaiting;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.BootWorkflowResumeListener;
import ch.dunes.workflow.engine.mbean.helper.WorkflowsHolder;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.service.domain.VmoWorkflowtokenoperation;
import com.vmware.o11n.service.event.ServerReadyToStartEvent;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.repository.WorkflowTokenOperationRepository;
import com.vmware.o11n.service.repository.WorkflowTokenRepository;
import com.vmware.o11n.service.script.IScriptLauncher;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.hornetq.spi.core.naming.BindingRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The engine as the server starts it: Bootstrap with the host stand-in and EngineConfiguration as
 * host configurations, a key store made with keytool and the demo directory. Token rows of an
 * earlier run are written by a first start, which stops; the second start finds them.
 */
class EngineTest {
    /**
     * Owner of the node-1 rows, the scripts and the policies; its user name matches the user id
     * put on queued cancels.
     */
    private static final UserToken OWNER = new UserToken("jdoe", "jdoe-pw");
    /**
     * Created if missing and selected through currentSchema in database.url, so the test tables
     * live apart from other schemas of the same database.
     */
    private static final String SCHEMA = "engine_test";

    /**
     * Holds the second start's context once setup ends, because the first context is replaced
     * after it stops.
     */
    private static AnnotationConfigApplicationContext server;
    /**
     * Fetched again after each start, since each start has its own beans.
     */
    private static IWorkflowRuntimeService runtime;
    /**
     * Rows inserted during the first start: a running one expected to be resumed, a running one
     * with a queued cancel, and a completed one.
     */
    private static WorkflowToken interrupted;
    private static WorkflowToken canceledMeanwhile;
    private static WorkflowToken finished;

    @BeforeAll
    static void restartServer() throws Exception {
        // Needs a PostgreSQL server on localhost port 5432; the connection is closed as soon as
        // the schema exists.
        try (java.sql.Connection database = DriverManager.getConnection("jdbc:postgresql://localhost:5432/o11n", "postgres", "postgres")) {
            database.createStatement().execute("create schema if not exists " + SCHEMA);
        }
        // Uses a fresh temp directory per run; keytool writes an RSA key pair valid for two days
        // into a PKCS12 store whose password matches the javax.net.ssl properties set below.
        File keyStore = new File(Files.createTempDirectory("o11n").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-noprompt",
                "-alias", "server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
        // inheritIO shows keytool's output, and any nonzero exit fails setup before the server
        // starts.
        assertEquals(0, keytool.waitFor());
        // Comma-separated list of host configuration classes: the host's own first, then
        // EngineConfiguration.
        System.setProperty(Bootstrap.HOST_CONFIGURATION, "com.vmware.o11n.host.StandInHostConfiguration," + EngineConfiguration.class.getName());
        System.setProperty("ch.dunes.ldap.demo", "true");
        System.setProperty("ch.dunes.ldap.properties-path", "../011_service/conf/{providerType}.properties");
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("o11n.metrics.port", "0");
        System.setProperty("database.url", "jdbc:postgresql://localhost:5432/o11n?currentSchema=" + SCHEMA);
        // node-2 differs from the node-1 written on the inserted rows, so those rows look as if
        // another node left them, and the resume adopts them.
        System.setProperty("com.vmware.o11n.instance-id", "node-2");
        System.setProperty("com.vmware.o11n.cc.metric.timeout-seconds", "0");

        // create drops and recreates the tables at the first start, so each run begins with empty
        // tables.
        System.setProperty("hibernate.hbm2ddl.auto", "create");
        server = Bootstrap.start();
        runtime = server.getBean(IWorkflowRuntimeService.class);
        interrupted = leftByNode1("running");
        canceledMeanwhile = leftByNode1("running");
        finished = leftByNode1("completed");
        // Queued while the first context still runs, on a row that the second start must find
        // canceled and not resume.
        queueCancel(canceledMeanwhile);
        // an operation left on a run that is purged afterwards: the restart skips it
        VmoWorkflowtokenoperation left = new VmoWorkflowtokenoperation();
        left.setOperation("change_credentials");
        left.setWorkflowToken(server.getBean(WorkflowTokenRepository.class).findOne(leftByNode1("running").getId()));
        server.getBean(WorkflowTokenOperationRepository.class).saveAndFlush(left);
        server.getBean(WorkflowTokenRepository.class).delete(left.getWorkflowToken().getId());
        // Stops the first context; its rows stay in the database.
        Bootstrap.stop();

        // update keeps the first start's rows instead of recreating the tables.
        System.setProperty("hibernate.hbm2ddl.auto", "update");
        server = Bootstrap.start();
        runtime = server.getBean(IWorkflowRuntimeService.class);
    }

    @AfterAll
    static void stopServer() {
        Bootstrap.stop();
    }

    /**
     * Inserts a row in the given state through the runtime, stamped with node-1 as running
     * instance and run under OWNER's security context; the returned token carries the stored id
     * the tests use.
     */
    private static WorkflowToken leftByNode1(String state) throws Exception {
        WorkflowToken token = new WorkflowToken(null);
        token.setName("deploy");
        token.setWfExecutionStack("wf-1");
        token.setGlobalState(state);
        token.startDate = new Date();
        token.runningInstanceId = "node-1";
        WorkflowTokenContent content = new WorkflowTokenContent(null);
        content.setXmlAttributeStacks("<stacks/>");
        return runtime.insertWorkflowToken(token, content, WorkflowExecutionSecurityContext.createNew(null, OWNER));
    }

    /**
     * Looks up the stored entity by the token's id and saves a cancel in the owner's name;
     * saveAndFlush writes the row at once, so a pass started right after sees it.
     */
    private static void queueCancel(WorkflowToken token) {
        VmoWorkflowtokenoperation cancel = new VmoWorkflowtokenoperation();
        cancel.setOperation("cancel");
        cancel.setUserId("jdoe");
        cancel.setWorkflowToken(server.getBean(WorkflowTokenRepository.class).findOne(token.getId()));
        server.getBean(WorkflowTokenOperationRepository.class).saveAndFlush(cancel);
    }

    /**
     * Polls every 100 ms and fails with "timed out" once 30000 ms pass with the condition still
     * false; an exception from the condition ends the wait.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    @Test
    void runsAScriptAndAnActionWithParameters() throws Exception {
        // Inputs a=2 and b=3 give sum 5, and name gives the greeting; outputs come back in the
        // order of desiredValues, and numbers are read through Number because their Java type is
        // not fixed here.
        IScriptLauncher launcher = server.getBean(IScriptLauncher.class);
        ScriptProperty[] outputs = launcher.executeScript(null, OWNER, "var sum = a + b; var greeting = 'Hello ' + name;",
                new ScriptProperty[] { new ScriptProperty("a", "number", 2), new ScriptProperty("b", "number", 3),
                        new ScriptProperty("name", "string", "Ann") },
                new String[] { "sum", "greeting" });
        assertEquals(5, ((Number) outputs[0].getValue()).intValue());
        assertEquals("Hello Ann", outputs[1].getValue());

        // The action body returns x*y = 6*7 = 42 under the single desired name, result.
        ScriptProperty[] result = launcher.executeFunction(null, OWNER, "return x * y;",
                new ScriptProperty[] { new ScriptProperty("x", "number", 6), new ScriptProperty("y", "number", 7) }, new String[] { "result" },
                "multiply", "com.example.math/multiply", "sm-1");
        assertEquals(42, ((Number) result[0].getValue()).intValue());
    }

    @Test
    void reportsAScriptErrorAsAServerException() {
        final IScriptLauncher launcher = server.getBean(IScriptLauncher.class);
        DunesServerException error = assertThrows(DunesServerException.class,
                () -> launcher.executeScript(null, OWNER, "var x = 1;\nmissing.call();", new ScriptProperty[0], new String[0]));
        assertTrue(error.getMessage().contains("\"missing\" is not defined"), error.getMessage());
    }

    @Test
    void startsStopsAndResetsAPolicy() throws Exception {
        PolicyCenterService center = server.getBean(PolicyCenterService.class);
        final Policy policy = new Policy(null, "policy-1");
        policy.name = "watch hosts";
        center.getFactory().updatePolicyState(policy, "stopped");

        // The first start returns the policy itself; a second start of a running policy returns
        // null.
        assertSame(policy, center.startPolicy("policy-1", OWNER));
        // Attributes belong to the policy's current handler, so they vanish when the policy stops
        // or is reset.
        center.setAttribute(policy, "count", 1);
        assertEquals(1, center.getAttribute(policy, "count"));
        assertNull(center.startPolicy("policy-1", OWNER), "already started");

        // the server marks it stopping; the center's periodic check stops its handler
        center.getFactory().stopPolicy(policy, OWNER);
        // The periodic check runs every 2 s, well within await's 30 s limit.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "stopped".equals(policy.getState());
            }
        });
        assertNull(center.getAttribute(policy, "count"));

        center.getFactory().startPolicy(policy, OWNER);
        center.setAttribute(policy, "count", 2);
        // Reset leaves the state started but swaps in a fresh handler, so the old count is gone
        // and a new one can be set.
        center.resetPolicy("policy-1", OWNER);
        assertEquals("started", policy.getState());
        assertNull(center.getAttribute(policy, "count"), "a new handler");
        center.setAttribute(policy, "count", 3);
        assertEquals(3, center.getAttribute(policy, "count"));
    }

    @Test
    void sharesOneWatcherPerPolicyItem() throws Exception {
        PolicyCenterService center = server.getBean(PolicyCenterService.class);
        URI host = new URI("VC:HostSystem", "host-7");
        // Watchers are counted: two retains share one watcher, the first release leaves it (2 to
        // 1), and the second removes it (1 to 0).
        PolicyItemHandler watcher = center.retainOrCreatePolicyItem(host);
        assertSame(watcher, center.retainOrCreatePolicyItem(host));
        center.releaseOrDestroyPolicyItem(host);
        assertSame(watcher, center.findPolicyItem(host));
        center.releaseOrDestroyPolicyItem(host);
        assertNull(center.findPolicyItem(host));
    }

    @Test
    void waitsForAPublishedTriggerEvent() throws Exception {
        // Waits up to 10000 ms for hostDown owned by policy-9; it runs on another thread because
        // waitCustomEvent blocks.
        final TriggerEventWaiting waiting = new TriggerEventWaiting("policy-9", "hostDown", 10000);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<PolicyEventTrigger> event = executor.submit(() -> waiting.waitCustomEvent());
        ConnectionFactory factory = server.getBean("localConnectionFactory", ConnectionFactory.class);
        // The topic is read from the registry the broker binds into, under the binding that
        // EngineConfiguration gives it.
        Topic topic = (Topic) server.getBean(BindingRegistry.class).lookup("/topic/PolicyEventBusTopic");
        Connection connection = factory.createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(topic);
            // sent until the waiter has subscribed; another owner's trigger is not taken
            while (!event.isDone()) {
                producer.send(trigger(session, "policy-8"));
                producer.send(trigger(session, "policy-9"));
                Thread.sleep(100);
            }
        } finally {
            connection.close();
            executor.shutdown();
        }
        // get rethrows any failure of the waiter wrapped in an ExecutionException.
        PolicyEventTrigger received = event.get();
        assertEquals("hostDown", received.getName());
        assertEquals("policy-9", received.getProperties().getProperty("ownerId"));
        assertEquals("host-7", received.getProperties().getProperty("host"));
    }

    /**
     * Builds a message with no body, only properties; the two sends differ only in ownerId.
     */
    private static Message trigger(Session session, String ownerId) throws Exception {
        Message message = session.createMessage();
        message.setIntProperty("type", 3);
        message.setStringProperty("ownerId", ownerId);
        message.setStringProperty("triggerName", "hostDown");
        message.setStringProperty("host", "host-7");
        return message;
    }

    @Test
    void timesOutWhenNoTriggerEventComes() throws Exception {
        // Duration form: it returns null after the 300 ms timeout, and the elapsed time shows it
        // waited the whole span.
        long start = System.currentTimeMillis();
        assertNull(new TriggerEventWaiting("policy-9", "hostDown", 300).waitCustomEvent());
        assertTrue(System.currentTimeMillis() - start >= 300);

        // Deadline form: a Calendar set 300 ms ahead gives the same null result.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MILLISECOND, 300);
        assertNull(new TriggerEventWaiting("policy-9", "hostDown", end).waitCustomEvent());
    }

    @Test
    void reportsTheEndOfAnsweredAndCancelledRunsToTheStatistics() throws Exception {
        UserToken admin = new UserToken("vcoadmin", "vcoadmin-pw");
        WorkflowExecutionSecurityContext asAdmin = WorkflowExecutionSecurityContext.createNew(null, admin);
        WorkflowToken answered = runtime.executeWorkflow("wf-2", Collections.<WorkflowTokenAttribute>emptyList(), asAdmin, null);
        final WorkflowToken cancelled = runtime.executeWorkflow("wf-2", Collections.<WorkflowTokenAttribute>emptyList(), asAdmin, null);
        runtime.answerWorkflowInput(runtime.getWorkflowInputForWorkflowTokenId(answered.getId()).getId(),
                Collections.singletonList(new WorkflowTokenAttribute("approved", "boolean", "true")), "vcoadmin", null);
        runtime.cancelWorkflow(cancelled.getId(), admin);
        // the engine applies the queued cancel within its 2 s check
        await(() -> "canceled".equals(runtime.getWorkflowTokenStateForId(cancelled.getId())));
        MetricAccess metrics = server.getBean(MetricAccess.class);
        assertEquals(1, metrics.workflowCompleteRate().getCount());
        assertEquals(0, metrics.workflowStatistics().getWorkflowStates().get("waiting").getCount());
    }

    @Test
    void resumesTheTokensLeftRunningAtRestart() throws Exception {
        WorkflowsHolder holder = server.getBean(WorkflowsHolder.class);
        assertTrue(holder.getWorkflowHandler(interrupted.getId()).isRunning());
        assertEquals("node-2", runtime.getWorkflowTokenForId(interrupted.getId()).getRunningInstanceId());

        // the cancel queued on a run is applied, so that run is not resumed
        assertEquals("canceled", runtime.getWorkflowTokenStateForId(canceledMeanwhile.getId()));
        assertNull(holder.getWorkflowHandler(canceledMeanwhile.getId()));
        assertNull(holder.getWorkflowHandler(finished.getId()));
        assertEquals(1, holder.workflowHandlersCount());
    }

    @Test
    void appliesAQueuedCancelOnceWhenTheStartsPassMeetsThePeriodicOne() throws Exception {
        // Eight threads for eight passes, so all of them can block on the latch at the same time
        // and then start together.
        ExecutorService passes = Executors.newFixedThreadPool(8);
        // Twenty rounds, each with a fresh node-1 run and its queued cancel, give the race
        // repeated chances to show.
        for (int round = 0; round < 20; round++) {
            WorkflowToken run = leftByNode1("running");
            queueCancel(run);
            CountDownLatch go = new CountDownLatch(1);
            List<Future<Object>> done = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                done.add(passes.submit(() -> {
                    go.await();
                    server.getBean(EngineConfiguration.class).processWorkflowTokenOperations();
                    return null;
                }));
            }
            // Releases all eight passes at once; the scheduled pass may run among them.
            go.countDown();
            for (Future<Object> pass : done) {
                pass.get();
            }
            // Whatever the interleaving, the run ends canceled and no operation row is left for
            // it.
            assertEquals("canceled", runtime.getWorkflowTokenStateForId(run.getId()));
            assertTrue(server.getBean(WorkflowTokenOperationRepository.class).findAllOperationsByTokenId(run.getId()).isEmpty());
        }
        passes.shutdown();
    }

    @Test
    void neitherAdoptsNorResumesTheTokensLeftInSafeMode() throws Exception {
        WorkflowToken left = leftByNode1("running");
        // Safe mode is set only around the listener call and cleared in finally, so later tests
        // run without it.
        System.setProperty(PolicyConstants.DUNES_SAFE_MODE, "true");
        try {
            // Calls the listener directly with a new ServerReadyToStartEvent for this context; the
            // row must keep node-1 and get no handler.
            server.getBean(BootWorkflowResumeListener.class).onApplicationEvent(new ServerReadyToStartEvent(server));
        } finally {
            System.clearProperty(PolicyConstants.DUNES_SAFE_MODE);
        }
        assertEquals("node-1", runtime.getWorkflowTokenForId(left.getId()).getRunningInstanceId());
        assertNull(server.getBean(WorkflowsHolder.class).getWorkflowHandler(left.getId()));
    }
}
