package com.calvitra.docrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.AppTestBase;
import com.calvitra.domain.Account;
import com.calvitra.service.ScanService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * J18 with J28's on-premise side: scan by e-mail through the Graph mailbox stand-in (8094), set up and tested on
 * the setup page. The licence check stays in force: the test starts from the account state an accepted licence
 * leaves (LicenseUtil: createAccount "default", then updateAccount with expiry and users), on databases of its own.
 */
@ActiveProfiles("on-premise")
class OnPremGraphMailTest extends AppTestBase {
    private static final Path MAILBOX = Path.of("../graph-data/mailbox");
    private final ObjectMapper json = new ObjectMapper();
    @Autowired
    private ScanService scanService;

    @DynamicPropertySource
    static void ownDatabases(DynamicPropertyRegistry registry) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            for (String db : new String[] {"readability_graphmail_test", "readability_insights_graphmail_test"}) {
                s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
                s.execute("CREATE DATABASE " + db);
            }
        }
        registry.add("spring.datasource.primary.jdbc-url", () -> "jdbc:postgresql://localhost:5432/readability_graphmail_test");
        registry.add("spring.datasource.secondary.jdbc-url", () -> "jdbc:postgresql://localhost:5432/readability_insights_graphmail_test");
    }

    @Test
    void mailArrivingInTheGraphMailboxIsScannedAndRemoved() throws Exception {
        Account account = accountService.createAccount("default", "", usageTierStore.findOneByNameIgnoreCase("Teams"), false, 0, true);
        accountService.updateAccount(account.getId(), "default", Timestamp.valueOf(LocalDate.now().plusYears(1).atStartOfDay()), 10, true, false);
        Browser b = new Browser() { };
        assertEquals(200, b.get("/setup").statusCode());

        Map<String, String> test = Map.of("mailbox_username", "scan@example.com", "tenant_id", "contoso.onmicrosoft.com",
                "client_id", "mail-app", "pfx_authenticated", "false", "client_secret", "mail-secret");
        assertEquals("Success -The connection was successful.", message(b.post("/setup/testInboundGraph", test)));
        Map<String, String> badTenant = new HashMap<>(test);
        badTenant.put("tenant_id", "not-a-tenant");
        assertEquals("Failed - Exception getting Graph Access token", message(b.post("/setup/testInboundGraph", badTenant)));

        String messageId = "<" + UUID.randomUUID() + "@example.com>";
        Path mail = MAILBOX.resolve(UUID.randomUUID() + ".eml");
        String docx = Base64.getMimeEncoder().encodeToString(Files.readAllBytes(Path.of("../graph-data/sites/Marketing/Documents/Plans/Launch plan.docx")));
        Files.writeString(mail, String.join("\r\n", "From: Sam Writer <sam.writer@example.com>", "To: scan@example.com",
                "Subject: Please check my text", "Message-ID: " + messageId, "MIME-Version: 1.0", "Content-Type: multipart/mixed; boundary=b1",
                "", "--b1", "Content-Type: text/plain; charset=UTF-8", "", "Please check the attached plan.", "--b1",
                "Content-Type: application/vnd.openxmlformats-officedocument.wordprocessingml.document; name=\"Launch plan.docx\"",
                "Content-Disposition: attachment; filename=\"Launch plan.docx\"", "Content-Transfer-Encoding: base64", "", docx, "--b1--", ""));
        assertTrue(message(b.post("/setup/configureInboundGraph", Map.of("username_graph", "scan@example.com", "accept_unregistered", "true",
                "tenantId", "contoso.onmicrosoft.com", "clientId", "mail-app", "clientSecret", "mail-secret"))).equals("We have updated your settings."));

        // the poller fires every 10 s from the start
        for (int i = 0; i < 90 && Files.exists(mail); i++) {
            Thread.sleep(1000);
        }
        assertFalse(Files.exists(mail));
        assertNotNull(scanService.findByMessageId(messageId));
    }

    private String message(HttpResponse<String> response) throws Exception {
        return json.readTree(response.body()).get("normal").asText();
    }
}
