/*
 * Drives a running control center from the outside. start() builds a private copy of the
 * distribution tree and registers a metric counter in this JVM. It then starts the server on a
 * free port and keeps the base URL and the local password that every helper call authenticates
 * with. Tests run in the given order and share the same server, tree and files, so earlier tests
 * leave state that later ones see. The logging wizard's LogInsight settings point at the loopback
 * syslog listener, which the service-script test later reads. Tests that need chattr, the
 * installed service script or a PostgreSQL database skip themselves through assumptions when it is
 * missing.
 */
package com.vmware.o11n.controlcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import ch.dunes.util.EncryptHelper;

import com.vmware.o11n.controlcenter.init.ControlCenterMain;
import com.vmware.o11n.service.metrics.MetricRegistryFactoryBean;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.net.SocketAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * The control center's jobs over HTTP, against the embedded server on the template tree of
 * src/main/dist copied to a temporary folder (dev profile). The login tests run last: they set the
 * password (legacy mode) and lock the user out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControlCenterTest {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String SERVICE_SCRIPT = "/etc/init.d/vco-server";

	/**
	 * Set once by start() and shared by every test: the temporary tree, the running server, the
	 * API base URL, the _local user's password and the loopback listener that stands in for a
	 * syslog host.
	 */
	private static File root;
	private static Server server;
	private static String base;
	private static String localPassword;
	private static ServerSocket syslog;

	@BeforeAll
	static void start() throws Exception {
		// The copy is private to this run, so tests may rewrite its files freely; stop() deletes
		// it again.
		root = Files.createTempDirectory("controlcenter").toFile();
		FileUtils.copyDirectory(new File("src/main/dist"), root);
		// These folders are written by the tests and the server, so they must exist even if the
		// template lacks them; mkdirs leaves existing ones as they are.
		for (String dir : new String[] { "app-server/logs", "app-server/plugins", "app-server/conf/plugins", "configuration/conf", "configuration/logs" }) {
			new File(root, dir).mkdirs();
		}
		// This exact content is what the file browsing test expects back from the raw read, and
		// the file is what the log bundle must hold.
		FileUtils.write(new File(root, "app-server/logs/server.log"), "server started\n", StandardCharsets.UTF_8);
		// this JVM stands for the server whose metric beans the control center reads
		File pidFile = new File(root, "app-server/logs/tcserver.pid");
		// On common JVMs the runtime name has the form pid@host, so the part before the @ is this
		// process's id.
		FileUtils.write(pidFile, ManagementFactory.getRuntimeMXBean().getName().split("@")[0], StandardCharsets.UTF_8);
		// The registry is published under the metric domain, and its executions counter ends at 3,
		// the Count that metricsOfTheServer expects to read back through the control center.
		MetricRegistryFactoryBean metrics = new MetricRegistryFactoryBean();
		metrics.setDomain("com.vmware.o11n.metrics");
		metrics.afterPropertiesSet();
		metrics.getObject().counter("executions").inc(3);

		// These properties are set before the server starts: the dev profile and devmode.root aim
		// it at the temporary tree, and catalina.base at its configuration folder.
		System.setProperty("spring.profiles.active", "dev");
		System.setProperty("devmode.root", root.getPath());
		System.setProperty("catalina.base", new File(root, "configuration").getPath());
		// Port 0 lets the connector take any free port; the next line reads back the port actually
		// bound on the first connector.
		server = ControlCenterMain.start(0);
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + ControlCenterMain.CONTEXT_PATH + "/api";
		localPassword = properties("configuration/conf/local.properties").getProperty("_local");
		// Port 0 and a backlog of 5 on the loopback address; only the service-script test accepts
		// a connection on it, once the logging wizard has pointed LogInsight here.
		syslog = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@AfterAll
	static void stop() throws Exception {
		// The server is stopped before its tree is deleted, so it no longer holds files there.
		server.stop();
		syslog.close();
		FileUtils.deleteQuietly(root);
	}

	@Test
	@Order(1)
	void features() throws Exception {
		List<String> features = new ArrayList<>();
		// The endpoint returns a JSON array of feature names, gathered as plain strings.
		for (JsonNode f : json(call("GET", "/features/all", null, 200))) {
			features.add(f.asText());
		}
		assertTrue(features.contains("TOGGLE_DEBUG") && features.contains("CPU_PROFILING"), features.toString());
	}

	@Test
	@Order(1)
	void apiListingAndCsrfCookie() throws Exception {
		// This call carries the AJAX header, since no token argument is passed; the response must
		// set the CSRF cookie and list the server controller.
		HttpURLConnection con = open("GET", "/api-docs", null, localUser());
		assertEquals(200, con.getResponseCode());
		assertTrue(con.getHeaderField("Set-Cookie").startsWith("x-csrf-token="));
		assertTrue(IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8).contains("\"path\":\"/default/server-controller\""));

		// a POST that is not an AJAX call passes the filter only with the cookie's token (the weak password then gives 400)
		String token = con.getHeaderField("Set-Cookie").replaceFirst("x-csrf-token=([^;]*).*", "$1");
		byte[] weak = "{\"newUsername\":\"admin\",\"newPassword\":\"admin\"}".getBytes(StandardCharsets.UTF_8);
		// The cast makes a one-element array holding null, so neither the AJAX header nor a token
		// header is sent and the filter answers 403. A bare null would be taken as the array
		// itself, and the length check in open() would then throw.
		assertEquals(403, open("POST", "/settings/password", "application/json", weak, localUser(), (String) null).getResponseCode());
		assertEquals(400, open("POST", "/settings/password", "application/json", weak, localUser(), token).getResponseCode());
	}

	@Test
	@Order(2)
	void startupOptionsAreReadAndSavedInVmoProperties() throws Exception {
		// These defaults come from the template's files, before any option is saved.
		JsonNode defaults = json(call("GET", "/server/options", null, 200));
		assertEquals(300, defaults.get("workflowExecutorsCount").asInt());
		assertFalse(defaults.get("safeModeEnabled").asBoolean());

		// Each JSON option lands under its own key in vmo.properties. database.url is checked as
		// well, so the save must keep keys it does not manage.
		call("POST", "/server/options", "{\"safeModeEnabled\":true,\"queueSize\":500,\"workflowExecutorsCount\":20}", 200);
		Properties vmo = properties("app-server/conf/vmo.properties");
		assertEquals("true", vmo.getProperty("ch.dunes.safe-mode"));
		assertEquals("20", vmo.getProperty("com.vmware.vco.workflow-engine.executors-count"));
		assertEquals("500", vmo.getProperty("com.vmware.vco.workflow-engine.executors-max-queue-size"));
		assertEquals("jdbc:postgresql://localhost:5432/o11n", vmo.getProperty("database.url"));
		// Reading the options again returns the saved value rather than the default.
		assertEquals(20, json(call("GET", "/server/options", null, 200)).get("workflowExecutorsCount").asInt());
	}

	@Test
	@Order(2)
	void startupOptionsThatCannotBeSavedAreAnError() throws Exception {
		// root writes read-only files, so the file is made immutable
		File vmo = new File(root, "app-server/conf/vmo.properties");
		// The path is passed to sh as $0, so the script quotes it without building a shell string.
		// If chattr fails, for example when not running as root, the test is skipped.
		assumeTrue(new ProcessBuilder("sh", "-c", "chattr +i \"$0\"", vmo.getPath()).start().waitFor() == 0, "needs chattr +i");
		try {
			// A save that cannot write the file must give 500, not a silent success.
			call("POST", "/server/options", "{\"queueSize\":400}", 500);
		} finally {
			// The flag is cleared in finally so later tests can still write vmo.properties, and
			// the clear itself must succeed.
			assertEquals(0, new ProcessBuilder("chattr", "-i", vmo.getPath()).start().waitFor());
		}
	}

	@Test
	@Order(3)
	void debugToggledInSetenv() throws Exception {
		// The template's setenv.sh starts with debugging off.
		assertFalse(json(call("GET", "/server/debug", null, 200)).get("enabled").asBoolean());

		// With suspend true the option becomes suspend=y and the port becomes address=8000, inside
		// the marked block. The -Xmx2048m check shows the rest of setenv.sh is kept.
		call("POST", "/server/debug", "{\"enabled\":true,\"port\":8000,\"suspend\":true}", 200);
		String setenv = read("app-server/bin/setenv.sh");
		assertTrue(setenv.contains("##CC-START\nCATALINA_OPTS=\"${CATALINA_OPTS} -Xrunjdwp:transport=dt_socket,server=y,suspend=y,address=8000\"\n##CC-END"), setenv);
		assertTrue(setenv.contains("-Xmx2048m"));
		JsonNode debug = json(call("GET", "/server/debug", null, 200));
		assertTrue(debug.get("enabled").asBoolean());
		assertEquals(8000, debug.get("port").asInt());

		// Turning debugging off removes the whole jdwp option from the file.
		call("POST", "/server/debug", "{\"enabled\":false}", 200);
		assertFalse(read("app-server/bin/setenv.sh").contains("Xrunjdwp"));
	}

	@Test
	@Order(4)
	void loggingWizardEditsLog4jXml() throws Exception {
		// a level-only change hands back what the configuration gave, the shipped LogInsight settings included
		ObjectNode options = (ObjectNode) json(call("GET", "/logs/configuration", null, 200));
		assertEquals("INFO", options.get("globalLevel").asText());
		// The wizard path is reused for both the edit and its accept step; the file changes only
		// after accept.
		String wizard = wizard("/logs/wizard");
		call("POST", wizard, options.put("globalLevel", "WARN").toString(), 200);
		call("POST", wizard + "/accept", null, 200);
		assertTrue(read("app-server/conf/log4j.xml").contains("<priority value=\"WARN\"/>"));

		// This second pass turns LogInsight on towards the syslog listener with TCP, facility
		// LOCAL1 and threshold INFO. These settings stay in log4j.xml for the service-script test.
		call("POST", wizard, "{\"globalLevel\":\"INFO\",\"logInsightEnabled\":true,\"maxFileCount\":7,\"maxFileSizeMb\":20,"
				+ "\"logInsightParameters\":{\"host\":\"127.0.0.1:" + syslog.getLocalPort() + "\",\"protocol\":\"TCP\",\"facility\":\"LOCAL1\",\"threshold\":\"INFO\"}}", 200);
		call("POST", wizard + "/accept", null, 200);
		String log4j = read("app-server/conf/log4j.xml");
		assertTrue(log4j.contains("<priority value=\"INFO\"/>"), log4j);
		assertTrue(log4j.contains("<appender-ref ref=\"LOGINSIGHT\"/>"));
		assertTrue(log4j.contains("<param name=\"Host\" value=\"127.0.0.1:" + syslog.getLocalPort() + "\"/>") && log4j.contains("<param name=\"Protocol\" value=\"TCP\"/>"));
		// maxFileCount 7 becomes MaxBackupIndex 7, and maxFileSizeMb 20 becomes MaxFileSize
		// "20MB".
		assertTrue(log4j.contains("<param name=\"MaxBackupIndex\" value=\"7\"/>") && log4j.contains("<param name=\"MaxFileSize\" value=\"20MB\"/>"));
		JsonNode now = json(call("GET", "/logs/configuration", null, 200));
		assertTrue(now.get("logInsightEnabled").asBoolean());
		assertEquals("LOCAL1", now.get("logInsightParameters").get("facility").asText());
	}

	@Test
	@Order(5)
	void logBundleZipsLogsAndConfiguration() throws Exception {
		List<String> entries = new ArrayList<>();
		// The whole response is held in memory, then walked entry by entry to collect the names.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call("GET", "/logs/dump", null, 200)))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				entries.add(e.getName());
			}
		}
		assertTrue(entries.contains("ServerLogs/server.log"), entries.toString());
		assertTrue(entries.contains("ServerConfig/vmo.properties") && entries.contains("ServerConfig/log4j.xml"), entries.toString());
		// setenv.sh must not appear under ServiceLogs.
		assertFalse(entries.contains("ServiceLogs/setenv.sh"));
	}

	@Test
	@Order(6)
	void fileBrowsingStaysInsideItsRoot() throws Exception {
		// The root listing is a JSON object with one key per top-level entry.
		assertTrue(json(call("GET", "/fs/", null, 200)).has("app-server"));
		JsonNode logs = json(call("GET", "/fs/app-server/logs", null, 200));
		assertTrue(logs.toString().contains("\"name\":\"server.log\""), logs.toString());
		// content=raw returns the file's bytes unchanged, here the line written by start().
		assertEquals("server started\n", new String(call("GET", "/fs/app-server/logs/server.log?content=raw", null, 200), StandardCharsets.UTF_8));

		// a link inside the root that leads out of it is refused
		File outside = Files.createTempDirectory("outside").toFile();
		// The link sits inside the browsable tree but resolves to a folder outside the root.
		File link = Files.createSymbolicLink(new File(root, "app-server/logs/outside").toPath(), outside.toPath()).toFile();
		try {
			assertEquals(500, open("GET", "/fs/app-server/logs/outside", null, localUser()).getResponseCode());
		} finally {
			// Deleting the link removes only the link; the outside folder is empty and is deleted
			// next.
			link.delete();
			outside.delete();
		}
	}

	@Test
	@Order(7)
	void metricsOfTheServer() throws Exception {
		// the pid file is read 2 s after the start, then every 10 s
		HttpURLConnection con = null;
		// The loop polls up to 30 times at 500 ms, about 15 s, until a 200 arrives. On the first
		// pass con is null and no status is read. If every try fails, reading the last response's
		// body throws and the test fails.
		for (int i = 0; i < 30 && (con == null || con.getResponseCode() != 200); i++) {
			Thread.sleep(500);
			con = open("GET", "/metrics", null, localUser());
		}
		JsonNode metrics = json(IOUtils.toByteArray(con.getInputStream()));
		// The Count of 3 is the counter incremented in start().
		assertEquals(3, metrics.get("metrics").get("executions").get("Count").asInt(), metrics.toString());
	}

	@Test
	@Order(8)
	void logStreamShowsTheServersEvents() throws Exception {
		Logger logger = Logger.getLogger("server.test");
		// The appender sends the event over a socket to port 8238 on localhost, where the control
		// center's log stream is expected to listen.
		SocketAppender appender = new SocketAppender("localhost", 8238);
		logger.addAppender(appender);
		MDC.put("user", "test"); // an event with a context and an exception, as the server sends
		logger.warn("workflow failed", new IllegalStateException("no host"));
		// The context entry is removed and the appender closed so later logging in this JVM
		// carries neither.
		MDC.remove("user");
		appender.close();
		String tail = "";
		// The tail is polled up to 20 times at 200 ms, since the event arrives asynchronously.
		for (int i = 0; i < 20 && !tail.contains("workflow failed"); i++) {
			Thread.sleep(200);
			tail = new String(call("GET", "/logs/stream/tail?max=10&level=WARN", null, 200), StandardCharsets.UTF_8);
		}
		// The line must show the level, the context user in brackets and the message.
		assertTrue(tail.contains("WARN  {} [test] workflow failed"), tail);
	}

	@Test
	@Order(9)
	void serverStartAndStopThroughTheServiceScript() throws Exception {
		File settings = new File("/etc/default/vco-server");
		// The test is skipped unless the service script, sudo and a writable /etc/default are all
		// present.
		assumeTrue(new File(SERVICE_SCRIPT).canExecute() && new File("/usr/bin/sudo").canExecute() && settings.getParentFile().canWrite(),
				"needs stubs/o11n-service/vco-server installed as " + SERVICE_SCRIPT + ", sudo and a writable " + settings.getParent());
		// the script starts this project's server from this control center's folder, with a key store of its own
		File keyStore = new File(root, "server.p12");
		// keytool creates a PKCS12 store holding one self-signed RSA key for CN=localhost; exit
		// code 0 means it was written.
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-noprompt", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit").start().waitFor());
		// Any existing settings file is kept in memory and restored in finally; if there was none,
		// the file is deleted instead.
		byte[] saved = settings.exists() ? FileUtils.readFileToByteArray(settings) : null;
		// Each value is written single-quoted for the shell. The project is the parent of the
		// working folder, and the target folder is the "out" property, with "target" as the
		// default.
		FileUtils.write(settings, String.format("VCO_PROJECT='%s'%nVCO_TARGET='%s'%nVCO_ROOT='%s'%nVCO_KEYSTORE='%s'%nVCO_ENCRYPTION_KEY='%s'%nJAVA='%s/bin/java'%n",
				new File("..").getCanonicalPath(), System.getProperty("out", "target"), root, keyStore, System.getProperty(EncryptHelper.KEY_PROPERTY),
				System.getProperty("java.home")), StandardCharsets.UTF_8);
		new File(root, "app-server/logs/tcserver.pid").delete(); // this JVM no longer stands for the server
		JsonNode started = action("/server/status/start");
		// (?s) lets .* span lines, so only the digits after PID= remain; for example,
		// "starting\nPID=4321\n" gives "4321". Without a match the whole text stays.
		String pid = started.get("progress").asText().replaceAll("(?s).*PID=(\\d+).*", "$1");
		JsonNode stopped;
		try {
			assertEquals("RUNNING", started.get("currentStatus").asText(), started.toString());
			// /proc holds one folder per running process on Linux, so this checks that the started
			// PID is alive.
			assertTrue(new File("/proc/" + pid).exists());
			assertEquals("RUNNING", json(call("GET", "/server/status", null, 200)).get("currentStatus").asText());
			// the metrics attach finds it through the pid file and reads its workflow gauges; its log events arrive
			JsonNode gauge = null;
			// The loop polls up to 120 times at 500 ms, about 60 s. The key includes the double
			// quotes exactly as written, and a non-200 reply leaves gauge null so the loop goes
			// on.
			for (int i = 0; i < 120 && gauge == null; i++) {
				Thread.sleep(500);
				HttpURLConnection con = open("GET", "/metrics", null, localUser());
				gauge = con.getResponseCode() == 200 ? json(IOUtils.toByteArray(con.getInputStream())).get("metrics").get("\"runningWorkflows:gauge\"") : null;
			}
			assertNotNull(gauge, "no workflow gauge of the server in /metrics");
			// A freshly started server reports no running workflows.
			assertEquals(0, gauge.get("Value").get("count").asInt());
			String log = "";
			// The loop waits up to 30 s for the server's own startup line in the streamed log.
			for (int i = 0; i < 60 && !log.contains("[Bootstrap] Server services started."); i++) {
				Thread.sleep(500);
				log = new String(call("GET", "/logs/stream/tail?max=1000", null, 200), StandardCharsets.UTF_8);
			}
			assertTrue(log.contains("[Bootstrap] Server services started."), log);
			// the LogInsight settings of the logging wizard: its events reach the syslog listener, at LOCAL1 (17 * 8) + INFO (6)
			syslog.setSoTimeout(30000);
			// accept and each read time out after 30 s, so a missing syslog connection fails the
			// test instead of hanging.
			try (Socket events = syslog.accept()) {
				events.setSoTimeout(30000);
				BufferedReader lines = new BufferedReader(new InputStreamReader(events.getInputStream(), StandardCharsets.UTF_8));
				String line;
				// Lines are read until the startup line appears or the stream ends; a null line
				// then fails the assertion.
				do {
					line = lines.readLine();
				} while (line != null && !line.contains("[Bootstrap] Server services started."));
				assertTrue(line != null && line.startsWith("<142>"), line);
			}
		} finally {
			// The stop runs in finally so the started process does not outlive a failed assertion,
			// and the system settings file is put back either way.
			stopped = action("/server/status/stop");
			if (saved != null) {
				FileUtils.writeByteArrayToFile(settings, saved);
			} else {
				settings.delete();
			}
		}
		// These checks run only after cleanup. The stop must report STOPPED from an initial
		// RUNNING, and the process must be gone.
		assertEquals("STOPPED", stopped.get("currentStatus").asText(), stopped.toString());
		assertEquals("RUNNING", stopped.get("initialStatus").asText());
		assertFalse(new File("/proc/" + pid).exists());
	}

	@Test
	@Order(10)
	void databaseTroubleshootingPurgeExportAndImport() throws Exception {
		// the database of vmo.properties (o11n on localhost, see .ci/postgres.sh) with the server's schema
		Connection db;
		try {
			// The credentials are fixed to postgres/postgres on the local o11n database.
			db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/o11n", "postgres", "postgres");
		} catch (SQLException e) {
			assumeTrue(false, "needs the o11n PostgreSQL database: " + e.getMessage());
			// The return keeps db definitely assigned for the compiler, which cannot know that
			// assumeTrue(false) always throws.
			return;
		}
		// The entity manager factory is built and closed only for its effect on the database; the
		// inserts below need the vmo_task and vmo_logevent tables.
		Bootstrap bootstrap = new Bootstrap();
		LocalContainerEntityManagerFactoryBean schema = bootstrap.entityManagerFactory(bootstrap.dataSource());
		schema.afterPropertiesSet();
		schema.destroy();
		// prepare binds the values in order to the parameters, which are counted from 1; the task
		// starts in state 1.
		try (PreparedStatement task = prepare(db, "insert into vmo_task (id, name, taskstate, restartmode) values (?, ?, ?, ?)", "cc-task", "nightly", 1, 0);
				PreparedStatement event = prepare(db, "insert into vmo_logevent (id, severity, logtimestamp, shortdescription, originatorid) values (?, ?, now(), ?, ?)",
						"cc-event", 1, "failed", "wf")) {
			task.executeUpdate();
			event.executeUpdate();

			call("POST", "/server/troubleshoot", "{\"suspendTasks\":true}", 200);
			// count() returns the first column of the first row, so here it reads the task's
			// state, which suspending sets to 4.
			assertEquals(4, count(db, "select taskstate from vmo_task where id = ?", "cc-task"));

			// After the purge both seeded tables must be empty, not only the seeded rows.
			call("POST", "/database/purge", "{\"purgeTokens\":true,\"purgeLogEvents\":true,\"purgeTasks\":true}", 200);
			assertEquals(0, count(db, "select count(*) from vmo_task"));
			assertEquals(0, count(db, "select count(*) from vmo_logevent"));
		} finally {
			db.close();
		}

		// the wizard stores the password encrypted (encoded.vco.db.password), where export and import take it from
		String wizard = wizard("/database/wizard");
		call("POST", wizard, "{\"provider\":\"POSTGRES\",\"username\":\"postgres\",\"password\":\"postgres\",\"host\":\"localhost\",\"port\":5432,\"databaseName\":\"o11n\"}", 200);
		call("POST", wizard + "/accept", null, 200);
		// Decrypting the stored value must give back the password sent to the wizard.
		assertEquals("postgres", EncryptHelper.decrypt(properties("app-server/conf/vmo.properties").getProperty("encoded.vco.db.password")));
		// A form-encoded POST still passes the CSRF filter because open() adds the AJAX header.
		HttpURLConnection export = open("POST", "/database/export", "application/x-www-form-urlencoded", "exportLogEvents=true".getBytes(StandardCharsets.UTF_8), localUser());
		assertEquals(200, export.getResponseCode());
		// The download name is built from the database name and host.
		assertEquals("attachment;filename=\"vco-db-dump-o11n@localhost.gz\"", export.getHeaderField("Content-Disposition"));
		byte[] dump = IOUtils.toByteArray(export.getInputStream());
		String sql = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(dump)), StandardCharsets.UTF_8);
		// The trailing space stops the second check from matching tables whose names only start
		// with vmo_workflowtoken. On failure only the dump's length is reported.
		assertTrue(sql.contains("CREATE TABLE public.vmo_task") && !sql.contains("CREATE TABLE public.vmo_workflowtoken "), sql.length() + "");

		String part = "--cc\r\nContent-Disposition: form-data; name=\"file\"; filename=\"dump.gz\"\r\nContent-Type: application/x-gzip\r\n\r\n";
		// The multipart body is built by hand: a part header, the gzipped dump as the file, then
		// the closing delimiter for boundary cc.
		byte[] body = ArrayUtils.addAll(ArrayUtils.addAll(part.getBytes(StandardCharsets.UTF_8), dump), "\r\n--cc--\r\n".getBytes(StandardCharsets.UTF_8));
		HttpURLConnection imp = open("POST", "/database/import", "multipart/form-data; boundary=cc", body, localUser());
		assertEquals(200, imp.getResponseCode());
	}

	@Test
	@Order(11)
	void importOfADumpThatPrintsMuchEnds() throws Exception {
		try {
			// The connection is only a probe, closed at once; without the database the test is
			// skipped.
			DriverManager.getConnection("jdbc:postgresql://localhost:5432/o11n", "postgres", "postgres").close();
		} catch (SQLException e) {
			assumeTrue(false, "needs the o11n PostgreSQL database: " + e.getMessage());
		}
		// psql prints 5 lines for each statement, far more than a pipe holds
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(dump)) {
			// 20000 statements at 5 output lines each come to 100000 lines from psql.
			gzip.write(StringUtils.repeat("SELECT 1;\n", 20000).getBytes(StandardCharsets.UTF_8));
		}
		String part = "--cc\r\nContent-Disposition: form-data; name=\"file\"; filename=\"dump.gz\"\r\nContent-Type: application/x-gzip\r\n\r\n";
		byte[] body = ArrayUtils.addAll(ArrayUtils.addAll(part.getBytes(StandardCharsets.UTF_8), dump.toByteArray()), "\r\n--cc--\r\n".getBytes(StandardCharsets.UTF_8));
		// The call runs in another thread and fails after 60 s, so an import that never ends fails
		// the test instead of blocking the run.
		assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> assertEquals(200, open("POST", "/database/import", "multipart/form-data; boundary=cc", body, localUser()).getResponseCode()));
	}

	@Test
	@Order(12)
	void loginAndPasswordChange() throws Exception {
		// A request without credentials and one with a wrong _local password are both refused.
		assertEquals(401, open("GET", "/features/all", null, null).getResponseCode());
		assertEquals(401, open("GET", "/features/all", null, new String[] { "_local", "wrong" }).getResponseCode());
		// no passwd.properties user before a password is set
		assertEquals(401, open("GET", "/features/all", null, new String[] { "admin", "Admin-pass1" }).getResponseCode());

		// The weak password is rejected with a digit rule message, and no password file is
		// written.
		JsonNode weak = json(call("POST", "/settings/password", "{\"newUsername\":\"admin\",\"newPassword\":\"admin\"}", 400));
		assertTrue(weak.toString().contains("Password must contain at least one digit"), weak.toString());
		assertFalse(new File(root, "configuration/conf/passwd.properties").exists());

		call("POST", "/settings/password", "{\"newUsername\":\"admin\",\"newPassword\":\"Admin-pass1\"}", 200);
		// The stored value is a salted hash, marked by its prefix, and saving it switches the auth
		// mode to legacy.
		assertTrue(properties("configuration/conf/passwd.properties").getProperty("admin").startsWith("SHA512WithSalt:"));
		assertEquals("legacy", properties("configuration/conf/controlcenter.properties").getProperty("config.auth.mode"));
		String[] admin = { "admin", "Admin-pass1" };
		assertEquals(200, open("GET", "/features/all", null, admin).getResponseCode());

		// This overload sends the JSON body with the new admin credentials; a wrong old password
		// gives 400 with the server's message.
		HttpURLConnection wrongOld = open("POST", "/settings/password", "{\"newUsername\":\"admin\",\"newPassword\":\"Other-pass2\",\"oldPassword\":\"nope\"}", admin);
		assertEquals(400, wrongOld.getResponseCode());
		assertTrue(IOUtils.toString(wrongOld.getErrorStream(), StandardCharsets.UTF_8).contains("Bad credentails"));
		// in legacy mode the old password must be given
		assertEquals(400, open("POST", "/settings/password", "{\"newUsername\":\"admin\",\"newPassword\":\"Other-pass2\"}", admin).getResponseCode());
	}

	@Test
	@Order(13)
	void lockoutAfterRepeatedFailures() throws Exception {
		// Five wrong passwords in a row are each refused.
		for (int i = 0; i < 5; i++) {
			assertEquals(401, open("GET", "/features/all", null, new String[] { "admin", "guess" + i }).getResponseCode());
		}
		// The right password is now refused too, because the user is locked out.
		assertEquals(401, open("GET", "/features/all", null, new String[] { "admin", "Admin-pass1" }).getResponseCode());
	}

	/** Runs a server action and follows it until it has finished. */
	private static JsonNode action(String path) throws Exception {
		// Server actions answer 201 with a Location header pointing at their status resource.
		HttpURLConnection con = open("POST", path, null, localUser());
		assertEquals(201, con.getResponseCode());
		String status = new URL(con.getHeaderField("Location")).getPath().replaceFirst(".*/api", "");
		JsonNode progress = json(IOUtils.toByteArray(con.getInputStream()));
		// Progress is polled up to 120 times at 500 ms, about 60 s. The last state is returned
		// even if unfinished, so callers check its status.
		for (int i = 0; i < 120 && !progress.get("finished").asBoolean(); i++) {
			Thread.sleep(500);
			progress = json(call("GET", status, null, 200));
		}
		return progress;
	}

	private static byte[] call(String method, String path, String body, int expected) throws Exception {
		HttpURLConnection con = open(method, path, body, localUser());
		assertEquals(expected, con.getResponseCode(), method + " " + path);
		// For 400 and above, HttpURLConnection.getInputStream throws, so the error stream is read
		// instead.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		return IOUtils.toByteArray(in);
	}

	private static HttpURLConnection open(String method, String path, String body, String[] user) throws Exception {
		// the server controller consumes JSON on every request, GETs included
		return open(method, path, "application/json", body == null ? null : body.getBytes(StandardCharsets.UTF_8), user);
	}

	/** Calls as an AJAX client (X-Requested-With), or as a plain browser request with the given CSRF token (none if null). */
	private static HttpURLConnection open(String method, String path, String contentType, byte[] body, String[] user, String... csrfToken) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Content-Type", contentType);
		// An empty array sends the AJAX header, a single null sends no CSRF header at all, and any
		// other value is sent as the token header.
		if (csrfToken.length == 0) {
			con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		} else if (csrfToken[0] != null) {
			con.setRequestProperty("x-csrf-token", csrfToken[0]);
		}
		// A null user sends no Authorization header, which the login tests use to get 401.
		if (user != null) {
			String credentials = user[0] + ":" + user[1];
			// Basic auth is base64 of "user:password" in UTF-8.
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		// Output is enabled only when there is a body; GETs without one send headers only.
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		return con;
	}

	/** Starts a wizard and gives its path. */
	private static String wizard(String path) throws Exception {
		HttpURLConnection con = open("POST", path, null, localUser());
		assertEquals(201, con.getResponseCode());
		// The Location is trimmed the same way as in action(), leaving a path relative to base.
		return new URL(con.getHeaderField("Location")).getPath().replaceFirst(".*/api", "");
	}

	private static PreparedStatement prepare(Connection db, String sql, Object... values) throws SQLException {
		PreparedStatement st = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			st.setObject(i + 1, values[i]);
		}
		return st;
	}

	/**
	 * Only the first column of the first row is read, so the query must return at least one row.
	 */
	private static int count(Connection db, String sql, Object... values) throws SQLException {
		try (PreparedStatement st = prepare(db, sql, values); ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static String[] localUser() {
		return new String[] { "_local", localPassword };
	}

	private static JsonNode json(byte[] body) throws Exception {
		return JSON.readTree(body);
	}

	private static String read(String file) throws Exception {
		return FileUtils.readFileToString(new File(root, file), StandardCharsets.UTF_8);
	}

	private static Properties properties(String file) throws Exception {
		Properties res = new Properties();
		try (InputStream in = new java.io.FileInputStream(new File(root, file))) {
			// Properties.load on a byte stream reads the file as ISO-8859-1.
			res.load(in);
		}
		return res;
	}
}
