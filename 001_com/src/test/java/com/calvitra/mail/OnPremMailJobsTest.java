package com.calvitra.mail;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.onprem.email.ImapPopAuth;
import com.calvitra.service.ReadabilityJobService;
import com.calvitra.service.onprem.EmailConfigService;
import com.calvitra.utils.CryptUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Issue 8, on-premise profile on databases of its own: legacy mail settings migrated at start (J22), the mailbox
 * poller over IMAP and POP (J18) and adding a user by e-mail (J3). The licence check stays in force: the account is
 * the state an accepted licence leaves (createAccount, then updateAccount with expiry, users and flags).
 */
@ActiveProfiles("on-premise")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnPremMailJobsTest extends AppTestBase {

    /** The scan mailbox: a GreenMail account of this test's own, so no other poller takes its mail. */
    private static final String BOX = "wml-box-" + UUID.randomUUID().toString().substring(0, 8) + "@localhost";
    private static final File LEGACY = new File("email_config.properties");
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);

    @Autowired
    private AccountStore accountStore;
    @Autowired
    private UserStore userStore;
    @Autowired
    private EmailConfigService emailConfigService;
    @Autowired
    private ReadabilityJobService jobService;

    @DynamicPropertySource
    static void ownDatabasesAndLegacySettings(DynamicPropertyRegistry registry) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            for (String db : new String[] {"readability_wml_test", "readability_insights_wml_test"}) {
                s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
                s.execute("CREATE DATABASE " + db);
            }
        }
        registry.add("spring.datasource.primary.jdbc-url", () -> "jdbc:postgresql://localhost:5432/readability_wml_test");
        registry.add("spring.datasource.secondary.jdbc-url", () -> "jdbc:postgresql://localhost:5432/readability_insights_wml_test");
        registry.add("spring.datasource.primary.maximum-pool-size", () -> "5");
        registry.add("spring.datasource.secondary.maximum-pool-size", () -> "2");
        Files.writeString(LEGACY.toPath(), "inbound_email_protocol=imap\ninbound_server=localhost\ninbound_port=3143\n"
                + "inbound_username=" + BOX + "\ninbound_password=" + BOX + "\nsmtp_server=localhost\nsmtp_port=3025\n"
                + "smtp_username=\nsmtp_password=\nmail_from=readability@localhost\nbase_url=http://localhost:8080\n"
                + "accept_unregistered=false\noverride.inbound.mail.imap.connectiontimeout=5000\n");
    }

    @AfterAll
    static void removeBackup() {
        new File(LEGACY.getPath() + ".backup").delete();
        LEGACY.delete();
    }

    @Test
    @Order(1)
    void legacyMailSettingsAreMovedIntoTheDatabaseAtStart() {
        EmailConfig config = emailConfigService.findFirstEmailConfig();
        assertThat(config.getInboundEmailProtocol()).isEqualTo("imap");
        assertThat(config.getInboundAuthNonGraph().getUsername()).isEqualTo(BOX);
        assertThat(config.getSmtpServer()).isEqualTo("localhost");
        assertThat(config.getInboundOverrides()).contains("mail.imap.connectiontimeout=5000");
        assertThat(LEGACY).doesNotExist();
        assertThat(new File(LEGACY.getPath() + ".backup")).exists();
    }

    @Test
    @Order(2)
    void mailedDocumentIsPolledOverImapAndComesBackScanned() throws Exception {
        User user = licensedUser("writer", UserRole.Role.USER);
        Mailbox.send(Mailbox.message(user.getUserEmail(), BOX, "please scan", "report.docx", sampleDocx()));
        jobService.executeJob("On Premise Email Poller Job");
        String reply = Mailbox.await(user.getUserEmail(), 1).get(0);
        assertThat(reply).contains("Subject: Re: please scan").contains("filename=\"Annotated document - report.docx\"")
                .contains("filename=report.docx.xlsx").contains("Content-ID: <image>");
        assertThat(Mailbox.read(BOX)).isEmpty();
    }

    @Test
    @Order(3)
    void unsupportedFileOverPopGetsTheRefusal() throws Exception {
        EmailConfig config = emailConfigService.findFirstEmailConfig();
        config.setInboundEmailProtocol("pop3");
        config.setInboundAuthNonGraph(ImapPopAuth.builder().username(BOX).server("localhost").port(3110)
                .serialisationPassword(CryptUtil.encryptPassword(BOX)).build());
        emailConfigService.save(config);
        User user = userStore.findByUserEmailIgnoreCase("writer-" + SUFFIX + "@onprem.example");
        Mailbox.send(Mailbox.message(user.getUserEmail(), BOX, "notes", "notes.txt", "plain".getBytes()));
        jobService.executeJob("On Premise Email Poller Job");
        List<String> mails = Mailbox.await(user.getUserEmail(), 2);
        assertThat(mails.get(1)).contains("Subject: Re: notes").contains("We could not find any PDF, or DOCX files attached to your request");
    }

    @Test
    @Order(4)
    void userAddedByEmailGetsTheActivationMail() throws Exception {
        licensedUser("admin", UserRole.Role.ADMIN);
        String email = "added-" + SUFFIX + "@onprem.example";
        HttpResponse<String> added = new Browser() { }.client.send(HttpRequest.newBuilder(url("/register/addUser"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("email=" + URLEncoder.encode(email, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(added.body()).contains("has been successfully registered");
        assertThat(Mailbox.link(Mailbox.await(email, 1).get(0), "/register/confirmEmail")).contains("token=");
    }

    /** A user of the single on-premise account, made as an accepted licence and the mail setup leave it. */
    private User licensedUser(String prefix, UserRole.Role role) throws Exception {
        Account account = accountStore.findFirstByOrderByIdAsc();
        if (account == null) {
            account = accountService.createAccount("default", "", usageTierStore.findOneByNameIgnoreCase("Teams"), false, 0, true);
            accountService.updateAccount(account.getId(), "default", Timestamp.valueOf(LocalDate.now().plusDays(90).atTime(12, 0)), 5, true, false);
            account = accountStore.findFirstByOrderByIdAsc();
            account.setSmtpConfigured(true);
            account.setInboundConfigured(true);
            accountStore.save(account);
        }
        return registrationService.registration(prefix + "-" + SUFFIX + "@onprem.example", null, "Test", "User", account, false, null,
                List.of(role), false, false, CryptUtil.hashPassword("Secret-1pass"));
    }

    private byte[] sampleDocx() throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("data/CalviTra Sample Scan Document.docx")) {
            return in.readAllBytes();
        }
    }
}
