/*
 * Runs the application under the on-premise profile against two PostgreSQL databases that are
 * dropped and recreated before the context starts, together with a legacy email properties file
 * written in the working directory. Tests run in @Order sequence. Order 0 checks what startup did
 * with that file: it was moved into the database, and the file was renamed to a backup that the
 * test deletes. Order 1 walks the redirects of an unlicensed install and checks that an uploaded
 * licence it does not accept creates no account.
 */
package com.calvitra.onprem;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.EmailConfig;
import com.calvitra.service.onprem.EmailConfigService;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The on-premise profile on databases of its own, created empty here: what runs before any licence, and the
 * licence check itself, which accepts no licence here.
 */
@ActiveProfiles("on-premise")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnPremLicenseAndSetupTest extends AppTestBase {

    @Autowired
    private AccountStore accountStore;
    @Autowired
    private EmailConfigService emailConfigService;

    /**
     * Runs before the Spring context is built, so the databases exist and the properties file is
     * in place when the application starts and reads it.
     */
    @DynamicPropertySource
    static void ownDatabases(DynamicPropertyRegistry registry) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            for (String db : new String[] {"readability_onprem_test", "readability_insights_onprem_test"}) {
                // WITH (FORCE) also ends open connections, so a leftover session cannot block the
                // drop; recreating both databases each run makes accountStore start with zero
                // accounts.
                s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
                s.execute("CREATE DATABASE " + db);
            }
        }
        // The "override." prefix on the last key is expected to reach the stored config as an
        // inbound override without the prefix ("mail.imap.timeout=5000").
        Files.writeString(Path.of("email_config.properties"), "smtp_server=localhost\nsmtp_port=3025\nsmtp_username=\nsmtp_password=\nmail_from=legacy@localhost\n"
                + "inbound_email_protocol=imap\ninbound_server=localhost\ninbound_port=3143\ninbound_username=scan@localhost\ninbound_password=password\n"
                + "override.inbound.mail.imap.timeout=5000\n");
        registry.add("spring.datasource.primary.jdbc-url", () -> "jdbc:postgresql://localhost:5432/readability_onprem_test");
        registry.add("spring.datasource.secondary.jdbc-url", () -> "jdbc:postgresql://localhost:5432/readability_insights_onprem_test");
        // Pool sizes and idle minimums for the two datasources are set alongside their URLs.
        registry.add("spring.datasource.primary.maximum-pool-size", () -> "4");
        registry.add("spring.datasource.secondary.maximum-pool-size", () -> "2");
        registry.add("spring.datasource.primary.minimum-idle", () -> "1");
        registry.add("spring.datasource.secondary.minimum-idle", () -> "1");
    }

    @Test
    @Order(0)
    void legacyEmailConfigFileWasMovedIntoTheDatabaseAtStart() throws Exception {
        EmailConfig config = emailConfigService.findFirstEmailConfig();
        assertThat(config.getId()).isNotNull();
        assertThat(config.getSmtpServer()).isEqualTo("localhost");
        assertThat(config.getInboundOverrides()).contains("mail.imap.timeout=5000");
        // The original file must be gone; deleteIfExists returning true proves the backup existed,
        // and deleting it leaves the next run starting clean.
        assertThat(Files.exists(Path.of("email_config.properties"))).isFalse();
        assertThat(Files.deleteIfExists(Path.of("email_config.properties.backup"))).isTrue();
    }

    @Test
    @Order(1)
    void unlicensedInstallLeadsToLicenseAndRefusesAForgedLicence() throws Exception {
        Browser browser = new Browser();
        // With no licence, /home sends the visitor to login, while /login and /setup both redirect
        // to /license.
        assertThat(browser.get("/home").headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/login"));
        assertThat(browser.get("/login").headers().firstValue("Location")).hasValue("/license");
        assertThat(browser.get("/setup").headers().firstValue("Location")).hasValue("/license");
        assertThat(browser.get("/license").body()).contains("Upload the licence file");

        // Well-formed licence text granting 50 users and all features, which the check nonetheless
        // refuses.
        HttpResponse<String> upload = uploadLicence(browser, "<CalviTraLicense UniqueId=\"x\"><ReadabilityLicense Users=\"50\" "
                + "expiry=\"2099-01-01\" emailSupport=\"true\" vtInsightsEnabled=\"true\"/></CalviTraLicense>");
        // refused: the upload answers no success but sends the browser through /login back to the licence page
        assertThat(upload.headers().firstValue("Location")).hasValue("/login");
        // A refused licence creates no account, and /login keeps pointing back to /license.
        assertThat(accountStore.count()).isZero();
        assertThat(browser.get("/login").headers().firstValue("Location")).hasValue("/license");
    }

    private HttpResponse<String> uploadLicence(Browser browser, String content) throws Exception {
        String boundary = "----lic" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built as UTF-8 bytes, with a single "file" part named forged.lic.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"forged.lic\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return browser.client.send(HttpRequest.newBuilder(url("/license/uploadLicense"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
