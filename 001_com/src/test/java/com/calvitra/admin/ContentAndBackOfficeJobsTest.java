/*
 * Drives the back-office and content endpoints end to end through signed-in browsers. Results are
 * checked either in returned page text or directly in the database through db(). Each test makes
 * its own accounts with random names, so tests do not depend on each other's rows. The watch-word,
 * ignore-list and prompt tests first take the list's lock through its get…Lock endpoint and only
 * then update the list. Other tests cover the add-in endpoints, load-test Basic authentication, a
 * JMX attribute, the version endpoint, and two sandbox edits that must keep existing data.
 */
package com.calvitra.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.domain.User;
import com.calvitra.domain.UserRole.Role;

import java.lang.management.ManagementFactory;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/** Cloud back office, content rules, Word add-in, load-test users and JMX beans. */
class ContentAndBackOfficeJobsTest extends AdminJobsBase {

    @Test
    void cloudAdminCreatesAndEditsAnAccount() throws Exception {
        // Only a CLOUD_ADMIN user reaches /sandboxAdmin. The last lines of this test show an
        // ordinary account admin being redirected away.
        Browser b = as(createUser("cloud", Role.CLOUD_ADMIN, Role.USER, Role.ADMIN));
        String name = "acme-" + UUID.randomUUID().toString().substring(0, 8);
        // After creation, the database checks expect defaults for a new account: a team named
        // "Default team", a watch-word array of two entries, one prompt row and one
        // threshold-settings row.
        b.post("/sandboxAdmin/createAccount", Map.of("accountName", name, "expireDate", "2099-12-31", "usageTier", "Enterprise", "maxUsers", "3",
                "teamAccount", "true", "emailDomains", "", "users", "ann@" + name + ".example", "userPermission", "true", "adminPermission", "true",
                "systemAdminPermission", "true"));
        // The result message is shown on the next page load, with the quotes HTML-escaped as
        // &#39;.
        assertTrue(b.get("/sandboxAdmin").body().contains("The account &#39;" + name + "&#39; has been successfully added."));
        Long id = db().queryForObject("select id from accounts where account_name = ?", Long.class, name);
        assertEquals("Default team", db().queryForObject("select team_name from teams where account_id = ?", String.class, id));
        assertEquals(2, db().queryForObject("select jsonb_array_length(watch_words) from account_watch_words where account_id = ?", Integer.class, id));
        assertEquals(1, db().queryForObject("select count(*) from account_prompts where account_id = ?", Integer.class, id));
        assertEquals(1, db().queryForObject("select count(*) from account_threshold_settings where account_id = ?", Integer.class, id));
        // Repeating the same account name must be refused. The refusal message is again read from
        // the following page.
        b.post("/sandboxAdmin/createAccount", Map.of("accountName", name, "expireDate", "2099-12-31", "usageTier", "Enterprise",
                "emailDomains", "", "users", "x@y.example", "userPermission", "true"));
        assertTrue(b.get("/sandboxAdmin").body().contains("An account with the name " + name + " already exists."));
        b.post("/sandboxAdmin/addUser", Map.of("userNames", "bob@" + name + ".example", "accountName", name, "userPermission", "true",
                "defPassword", "Secret-1pass"));
        assertTrue(b.get("/sandboxAdmin/getAccountUsers?query=" + name).body().contains("bob@" + name + ".example"));
        // The account now has ann and bob, so lowering maxUsers to 1 is rejected with the
        // licensed-users message.
        b.post("/sandboxAdmin/editLicense", Map.of("accountId", id.toString(), "accountName", name, "expireDate", "2099-12-31",
                "usageTier", "Enterprise", "maxUsers", "1"));
        assertTrue(b.get("/sandboxAdmin").body().contains("less than the current number of licensed users"));
        b.post("/sandboxAdmin/deleteAccount", Map.of("accountId", id.toString()));
        assertEquals(0, db().queryForObject("select count(*) from accounts where id = ?", Integer.class, id));
        // The quartz page lists the scheduled jobs, including the monthly report job.
        assertTrue(b.get("/sandboxAdmin/quartz").body().contains("Monthly Report Job"));
        Browser plain = as(admin(5));
        // The ordinary admin gets a redirect to /sandboxAdminLoginError. orElse("") makes a
        // missing Location header fail the assertion instead of throwing.
        assertTrue(plain.get("/sandboxAdmin").headers().firstValue("Location").orElse("").endsWith("/sandboxAdminLoginError"));
    }

    @Test
    void watchWordsEditedUnderTheirLock() throws Exception {
        User boss = admin(5);
        User second = member(boss.getAccount(), "second", Role.USER, Role.ADMIN);
        Browser b = as(boss);
        Browser other = as(second);
        // While boss holds the lock, a second admin of the same account gets 409, and the response
        // body names the holder's email.
        assertEquals("Lock acquired", b.post("/watchwords/getWatchwordsLock", Map.of()).body());
        HttpResponse<String> held = other.post("/watchwords/getWatchwordsLock", Map.of());
        assertEquals(409, held.statusCode());
        assertTrue(held.body().contains(boss.getUserEmail()));
        // One category with one term. The changeTo list later appears in the export as the last
        // CSV column, "[start]".
        String entries = "[{\"category\":\"Plain language\",\"terms\":[{\"term\":\"commence\",\"description\":\"Plain\",\"case_sensitive\":false,"
                + "\"language\":\"EN\",\"changeTo\":[\"start\"]}]}]";
        assertEquals("Watch words updated successfully.", b.post("/watchwords/updateWatchWords", Map.of("entries", entries, "description", "v2")).body());
        b.post("/watchwords/getWatchwordsLock", Map.of());
        // After the lock is taken again, posting the same entries a second time is answered with
        // 400.
        assertEquals(400, b.post("/watchwords/updateWatchWords", Map.of("entries", entries, "description", "v3")).statusCode());
        assertTrue(b.get("/watchwords/exportWatchWords").body().contains("\"Plain language\",\"commence\",\"Plain\",\"false\",\"EN\",\"[start]\""));
        // An import file that cannot be read as watch words answers 500.
        assertEquals(500, upload(b, "/watchwords/importWatchWords", "importedFile", "garbage\n", Map.of("overwrite", "true")).statusCode());
        Long first = db().queryForObject("select min(id) from account_watch_words where account_id = ?", Long.class, boss.getAccount().getId());
        // The expected count of 3 assumes the initial list, the v2 update and this revert each add
        // a row, while the refused v3 update and the failed import add none.
        assertEquals(202, b.post("/watchwords/revertWWList?id=" + first, Map.of()).statusCode());
        assertEquals(3, db().queryForObject("select count(*) from account_watch_words where account_id = ?", Integer.class, boss.getAccount().getId()));
        Browser user = as(member(boss.getAccount(), "reader", Role.USER));
        // A plain USER is refused, and the refusal comes back as the response body.
        assertEquals("You do not have permission to change the watchword list.",
                user.post("/watchwords/updateWatchWords", Map.of("entries", entries, "description", "x")).body());
        // storeWatchwordData takes its data from form fields, with an empty file part. Adding
        // boss's id to the sentence makes the row unique for the count that follows.
        assertEquals(200, upload(user, "/storeWatchwordData", "file", "", Map.of("termToReplace", "commence", "replacementText", "start",
                "sentence", "We commence " + boss.getId())).statusCode());
        assertEquals(1, db().queryForObject("select count(*) from watchwords_data where sentence = ?", Integer.class, "We commence " + boss.getId()));
    }

    @Test
    void ignoreListAndPromptLibrary() throws Exception {
        User owner = admin(5);
        Browser b = as(owner);
        b.post("/ignoreList/getIgnoreListLock", Map.of());
        // The input ["ACME"," ","Widgetron","ACME"] exports as "ACME\nWidgetron\n": the blank
        // entry and the repeated entry are dropped, and first-seen order is kept.
        assertEquals("The ignore list has been successfully updated.",
                b.post("/ignoreList/updateWhitelist", Map.of("whitelist", "[\"ACME\",\" \",\"Widgetron\",\"ACME\"]")).body());
        assertEquals("ACME\nWidgetron\n", b.get("/ignoreList/exportIgnoreList").body());
        // With overwrite false, the imported "Foo" is appended after the existing entries rather
        // than replacing them.
        assertTrue(upload(b, "/ignoreList/importWhitelist", "importedFile", "Foo\n", Map.of("overwrite", "false")).body()
                .contains("[\"ACME\",\"Widgetron\",\"Foo\"]"));
        // The prompts have their own lock, taken next.
        b.post("/ignoreList/releaseIgnoreListLock", Map.of());
        b.post("/prompts/getPromptsLock", Map.of());
        String prompts = "[{\"category\":\"General\",\"categoryDescription\":\"\",\"prompts\":[{\"promptType\":\"Default\","
                + "\"promptText\":\"Make it warmer.\",\"prompt\":\"Warmer\"}]}]";
        assertEquals("Prompts updated successfully.", b.post("/prompts/updatePrompts", Map.of("prompts", prompts, "description", "p2")).body());
        // Each exported CSV row holds category, prompt name, prompt type and prompt text, in that
        // order.
        assertTrue(b.get("/prompts/exportPrompts").body().contains("General,Warmer,Default,Make it warmer."));
        Long promptsId = db().queryForObject("select max(id) from account_prompts where account_id = ?", Long.class, owner.getAccount().getId());
        assertTrue(b.get("/prompts/exportPromptsWithId?id=" + promptsId).body().contains("Make it warmer."));
        // An admin of another account asking for this prompt version by id gets 400.
        assertEquals(400, as(admin(5)).get("/prompts/exportPromptsWithId?id=" + promptsId).statusCode());
        // Text that is not JSON is rejected with a body starting "Error parsing JSON". The HTTP
        // status is not checked here.
        assertTrue(b.post("/prompts/updatePrompts", Map.of("prompts", "nonsense", "description", "p3")).body().startsWith("Error parsing JSON"));
        // The add-in session lists the account's prompts by title, so the newly saved "Warmer"
        // appears there.
        assertTrue(b.get("/add-in/session").body().contains("\"title\":\"Warmer\""));
    }

    @Test
    void wordAddInEndpoints() throws Exception {
        // This browser never signs in. The manifest, session and info endpoints answer it anyway.
        Browser anon = new Browser() { };
        assertTrue(anon.get("/add-in/manifest").body().contains("<OfficeApp"));
        assertTrue(anon.get("/add-in/session").body().contains("\"isSignedIn\":false"));
        assertEquals(200, anon.get("/add-in/api/info").statusCode());
        HttpResponse<String> login = anon.get("/login?add-in-session=true");
        assertEquals(200, login.statusCode());
        User boss = admin(5);
        Browser b = as(boss);
        // Analysing text in the editor stores a scan, and max(id) picks the newest scan of this
        // user.
        b.post("/editor", Map.of("textToAnalyze", "The report was written by the team. It is long."));
        Long scan = db().queryForObject("select max(id) from scans where user_id = ?", Long.class, boss.getId());
        // The add-in summary and issues endpoints take the scan id in the field named "s".
        assertTrue(b.post("/add-in/summary", Map.of("s", scan.toString())).body().contains("\"scanId\":" + scan));
        assertTrue(b.post("/add-in/issues", Map.of("s", scan.toString())).body().contains("\"content\":["));
        // The f and h fields carry a file name and a hash. The answer here is an empty JSON
        // object.
        assertEquals("{}", b.post("/add-in/analyzed", Map.of("f", "doc.docx", "h", "abc")).body());
        // After the add-in logout, the same browser's session reports it is signed out.
        b.post("/add-in/logout", Map.of());
        assertTrue(b.get("/add-in/session").body().contains("\"isSignedIn\":false"));
    }

    @Test
    void loadTestUsersBehindTheirBasicUser() throws Exception {
        // The Basic header is "Basic " followed by user:password encoded in Base64.
        String auth = "Basic " + Base64.getEncoder().encodeToString("load-test:local-load-test-password".getBytes(StandardCharsets.UTF_8));
        Browser b = new Browser() { };
        assertEquals("Running!", b.client.send(HttpRequest.newBuilder(url("/loadtest/healthCheck")).header("Authorization", auth).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        // A random prefix lets the LIKE count below see only the users created by this call.
        String part = "lt" + UUID.randomUUID().toString().substring(0, 6) + "-";
        HttpResponse<String> setup = b.client.send(HttpRequest.newBuilder(url("/loadtest/usersetup")).header("Authorization", auth)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("numberOfUsers=2&emailPart1=" + part + "&emailPart2=@load.example")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The response body is passed as the failure message, so a failed setup shows the server's
        // answer.
        assertEquals(200, setup.statusCode(), setup.body());
        assertEquals(2, db().queryForObject("select count(*) from users where user_email like ?", Integer.class, part + "%"));
        HttpResponse<String> wrong = b.client.send(HttpRequest.newBuilder(url("/loadtest/healthCheck"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("load-test:nope".getBytes(StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
        // A wrong password is answered with a redirect to /login, not a 401.
        assertTrue(wrong.headers().firstValue("Location").orElse("").endsWith("/login"));
    }

    @Test
    void scanServiceReportsItsQueueOverJmx() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The ScanService bean is read from the platform MBean server under this exact ObjectName,
        // and its queue is expected to be empty.
        assertEquals(0, server.getAttribute(new ObjectName("com.calvitra:name=ScanService"), "QueuedScansCount"));
    }

    @Test
    void systemAdminReadsTheVersionEndpoint() throws Exception {
        // admin(5) gives the user SYSTEM_ADMIN. The endpoint reports the version "dev" in this
        // setup.
        assertTrue(as(admin(5)).get("/actuator/version").body().contains("\"version\":\"dev\""));
    }

    @Test
    void sandboxEditWithTheAccountNameInOtherCaseKeepsTheAccount() throws Exception {
        Browser b = as(createUser("cloud", Role.CLOUD_ADMIN, Role.USER, Role.ADMIN));
        String name = "solo-" + UUID.randomUUID().toString().substring(0, 8);
        // The account allows one user and holds just that user.
        User solo = member(accountService.createAccount(name, "2099-12-31", usageTierStore.findDefaultUsageTier(), false, 1, false),
                "solo", Role.USER, Role.ADMIN);
        // The account name is sent upper-cased. The update must still find the existing account,
        // and the Location of the redirect is kept for the next request.
        String done = b.post("/sandboxAdmin/updateUser", Map.of("userId", solo.getId().toString(), "userEmail", solo.getUserEmail(),
                "accountName", name.toUpperCase(), "userPermission", "true", "adminPermission", "true", "query", name))
                .headers().firstValue("Location").orElseThrow();
        assertTrue(b.get(done.replaceAll("^https?://[^/]+", "")).body().contains("The users permissions have been successfully updated."));
        assertEquals(1, db().queryForObject("select count(*) from accounts where id = ?", Integer.class, solo.getAccount().getId()));
        assertEquals(1, db().queryForObject("select count(*) from users where id = ?", Integer.class, solo.getId()));
    }

    @Test
    void scanRetentionEditKeepsTheAccountsAiSwitches() throws Exception {
        Browser b = as(createUser("retain", Role.CLOUD_ADMIN, Role.USER, Role.ADMIN));
        Long id = admin(5).getAccount().getId();
        // aiEnabled is read before the edit, so the test can show the retention change leaves it
        // as it was.
        String ai = db().queryForObject("select account_settings->>'aiEnabled' from accounts where id = ?", String.class, id);
        b.post("/sandboxAdmin/editScanRetention", Map.of("accountId", id.toString(), "scanRetentionDays", "30",
                "scanByEmailRetentionDays", "", "query", ""));
        assertEquals("30", db().queryForObject("select account_settings->>'scanRetentionDays' from accounts where id = ?", String.class, id));
        assertEquals("true", ai);
        assertEquals(ai, db().queryForObject("select account_settings->>'aiEnabled' from accounts where id = ?", String.class, id));
    }
}
