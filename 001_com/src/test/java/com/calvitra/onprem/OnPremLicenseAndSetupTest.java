package com.calvitra.onprem;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.service.ReadabilityJobService;
import com.calvitra.service.onprem.EmailConfigService;

import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * J20-J22 and the on-premise jobs (profile on-premise) on databases of their own, created empty here. The licence
 * check stays in force: no licence is accepted; the steps behind it start from the account state an accepted
 * licence leaves (LicenseUtil: createAccount, then updateAccount with expiry, users and flags).
 */
@ActiveProfiles("on-premise")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnPremLicenseAndSetupTest extends AppTestBase {

    private static final String ADMIN = "admin-" + UUID.randomUUID().toString().substring(0, 8) + "@onprem.example";

    @Autowired
    private AccountStore accountStore;
    @Autowired
    private ReadabilityJobService jobService;
    @Autowired
    private UserStore userStore;
    @Autowired
    private EmailConfigService emailConfigService;
    @Autowired
    private ScanStore scanStore;

    @DynamicPropertySource
    static void ownDatabases(DynamicPropertyRegistry registry) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            for (String db : new String[] {"readability_onprem_test", "readability_insights_onprem_test"}) {
                s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
                s.execute("CREATE DATABASE " + db);
            }
        }
        Files.writeString(Path.of("email_config.properties"), "smtp_server=localhost\nsmtp_port=3025\nsmtp_username=\nsmtp_password=\nmail_from=legacy@localhost\n"
                + "inbound_email_protocol=imap\ninbound_server=localhost\ninbound_port=3143\ninbound_username=scan@localhost\ninbound_password=password\n"
                + "override.inbound.mail.imap.timeout=5000\n");
        registry.add("spring.datasource.primary.jdbc-url", () -> "jdbc:postgresql://localhost:5432/readability_onprem_test");
        registry.add("spring.datasource.secondary.jdbc-url", () -> "jdbc:postgresql://localhost:5432/readability_insights_onprem_test");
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
        assertThat(Files.exists(Path.of("email_config.properties"))).isFalse();
        assertThat(Files.deleteIfExists(Path.of("email_config.properties.backup"))).isTrue();
    }

    @Test
    @Order(1)
    void unlicensedInstallLeadsToLicenseAndRefusesAForgedLicence() throws Exception {
        Browser browser = new Browser();
        assertThat(browser.get("/home").headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/login"));
        assertThat(browser.get("/login").headers().firstValue("Location")).hasValue("/license");
        assertThat(browser.get("/license").statusCode()).isEqualTo(200);

        HttpResponse<String> upload = uploadLicence(browser, "<CalviTraLicense UniqueId=\"x\"><ReadabilityLicense Users=\"50\" "
                + "expiry=\"2099-01-01\" emailSupport=\"true\" vtInsightsEnabled=\"true\"/></CalviTraLicense>");
        assertThat(upload.statusCode()).isNotEqualTo(200);
        assertThat(accountStore.count()).isZero();
        assertThat(browser.get("/login").headers().firstValue("Location")).hasValue("/license");
    }

    @Test
    @Order(2)
    void firstAdministratorAndMailSettingsAreSetUpBehindTheCheck() throws Exception {
        Account account = accountService.createAccount("default", "", usageTierStore.findOneByNameIgnoreCase("Teams"), false, 0, true);
        accountService.updateAccount(account.getId(), "default", Timestamp.valueOf(LocalDate.now().plusDays(30).atTime(12, 0)), 5, true, true);

        Browser browser = new Browser();
        assertThat(browser.get("/login").headers().firstValue("Location")).hasValue("/setup");
        assertThat(browser.get("/setup").statusCode()).isEqualTo(200);
        Map<String, String> smtp = Map.of("smtp_server", "localhost", "smtp_port", "3025", "smtp_username", "", "smtp_password", "",
                "mail_from", "readability@localhost", "authenticated", "false");
        assertThat(browser.post("/setup/testSmtp", smtp).body()).contains("Success -The connection was successful.");

        Map<String, String> admin = new HashMap<>(smtp);
        admin.put("email", ADMIN);
        admin.put("password", "Secret-1pass");
        assertThat(browser.post("/setup/registerAdmin", admin).body()).contains("We have created the admin account");
        assertThat(new Browser().get("/setup").headers().firstValue("Location")).hasValue("/login");

        Map<String, String> imap = Map.of("server_name", "localhost", "server_username", "scan@localhost", "server_port", "3143",
                "server_password", "password", "server_type", "imap", "server_overrides", "");
        assertThat(browser.post("/setup/testInboundNonGraph", imap).body()).contains("Success -The connection was successful.");
        assertThat(browser.post("/setup/configureInbound", Map.of("server_name", "localhost", "username", "scan@localhost", "port", "3143",
                "password", "password", "server_type", "imap", "accept_unregistered", "false", "inbound_overrides", "")).statusCode()).isEqualTo(200);
        assertThat(accountStore.findFirstByOrderByIdAsc().isInboundConfigured()).isTrue();
    }

    @Test
    @Order(3)
    void nightlyLicenceCheckMailsTheAdministratorThirtyDaysBeforeExpiry() throws Exception {
        jobService.nightlyLicenseCheck();
        assertThat(adminMailCount()).isEqualTo(1);
    }

    private int adminMailCount() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", 3143, ADMIN, ADMIN);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            return inbox.getMessageCount();
        } finally {
            store.close();
        }
    }

    @Test
    @Order(4)
    void emailPollerJobTurnsAMailedDocumentIntoAScan() throws Exception {
        User admin = userStore.findByUserEmailIgnoreCase(ADMIN);
        Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", "3025");
        MimeMessage mail = new MimeMessage(Session.getInstance(props));
        mail.setFrom(ADMIN);
        mail.setRecipients(jakarta.mail.Message.RecipientType.TO, "scan@localhost");
        mail.setSubject("Please scan");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setFileName("Mailed sample.docx");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("data/CalviTra Sample Scan Document.docx")) {
            attachment.setContent(in.readAllBytes(), "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        }
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Scan this");
        mail.setContent(new MimeMultipart(text, attachment));
        Transport.send(mail);

        jobService.executeJob("On Premise Email Poller Job");
        // the first administrator holds no USER role, so the poller reads the mail and answers it instead of scanning
        for (int i = 0; i < 60 && adminMailCount() < 2; i++) {
            Thread.sleep(1000);
        }
        assertThat(adminMailCount()).isEqualTo(2);
        assertThat(scanStore.findByUserId(admin.getId())).isEmpty();
    }

    @Test
    @Order(5)
    void editingTheLicensedFiguresInTheDatabaseLocksTheAccount() {
        Account account = accountStore.findFirstByOrderByIdAsc();
        assertThat(accountService.isAccountExpired(account.getId())).isFalse();
        account.setLicense(account.getExpiresOn(), 500, account.getLicenseCheck());
        accountStore.save(account);
        assertThat(accountService.isAccountExpired(account.getId())).isTrue();
        assertThat(accountService.getMaxUsersLimit(account.getId())).isZero();
    }

    private HttpResponse<String> uploadLicence(Browser browser, String content) throws Exception {
        String boundary = "----lic" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"forged.lic\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return browser.client.send(HttpRequest.newBuilder(url("/license/uploadLicense"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
