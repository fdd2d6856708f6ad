/*
 * Each test drives the running app over HTTP as signed-in users, posting the same forms and files
 * the admin pages send. It then checks the outcome in three ways: the message on a page fetched
 * after the post, the JSON and CSV endpoints, and SQL run straight against the tables. Names built
 * here add a random UUID part or a user's id, so repeated runs against one database do not
 * collide. Order matters inside a test, because later steps rely on the roles, teams and messages
 * that earlier posts left behind.
 */
package com.calvitra.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.domain.User;
import com.calvitra.domain.UserRole.Role;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Account administration jobs followed through the app's pages as an admin would. */
class AccountAdminJobsTest extends AdminJobsBase {

    @Test
    void homePageSendsAdminOnlyAndSystemAdminOnlyUsersToTheirPages() throws Exception {
        User boss = admin(5);
        User adminOnly = member(boss.getAccount(), "adminonly", Role.ADMIN);
        User sysOnly = member(boss.getAccount(), "sysonly", Role.SYSTEM_ADMIN);
        assertEquals("/admin/index", as(adminOnly).get("/").headers().firstValue("Location").orElse("").replaceAll("^https?://[^/]+", ""));
        assertEquals("/systemAdmin", as(sysOnly).get("/").headers().firstValue("Location").orElse("").replaceAll("^https?://[^/]+", ""));
        assertEquals(200, as(boss).get("/").statusCode());
    }

    @Test
    void adminAddsUsersUpToTheLicenceCapAndListsThem() throws Exception {
        User boss = admin(2);
        Browser b = as(boss);
        // queryForObject fails on zero or several rows, so this step expects the new account to
        // hold exactly one team.
        String team = db().queryForObject("select id from teams where account_id = ?", String.class, boss.getAccount().getId());
        // The three addresses are separated by newlines, and the boss id keeps them unique across
        // tests.
        b.post("/admin/adduser", Map.of("userEmailCommaSeparated", "one-" + boss.getId() + "@adm.example\ntwo-" + boss.getId()
                + "@adm.example\nnot-an-email", "defPassword", "Secret-1pass", "team", team, "userCheck", "true"));
        // the cap of 2 licensed users leaves room for one; the second is refused, the third is invalid
        String page = b.get("/admin/index?sortBy=userEmail&direction=asc").body();
        assertTrue(page.contains("Account is maxed out, could not add: two-" + boss.getId()), page);
        String users = b.get("/api/users").body();
        // The API lists only the address that fitted under the cap.
        assertTrue(users.contains("one-" + boss.getId()) && !users.contains("two-" + boss.getId()), users);
        String audit = b.get("/admin/downloadaudit.csv").body();
        // The audit CSV records both failures, each with its own reason.
        assertTrue(audit.contains("Failed registration - Account maxed for user: two-" + boss.getId()), audit);
        assertTrue(audit.contains("Failed registration - Invalid user email: not-an-email"));
    }

    @Test
    void permissionsKeepTheLastAdminAndTheLicenceCap() throws Exception {
        User boss = admin(1);
        User extra = member(boss.getAccount(), "extra", Role.ADMIN);
        Browser b = as(boss);
        String team = String.valueOf(boss.getTeamId());
        // The account's only licence is already used, so giving extra the licensed-user permission
        // is refused and extra's roles stay unchanged.
        b.post("/admin/permissions", Map.of("userId", extra.getId().toString(), "userPermission", "true", "adminPermission", "true", "newTeamId", team));
        assertTrue(b.get("/admin/index").body().contains("reached the max limit for this account"));
        assertEquals(List.of("ADMIN"), roles(extra));
        // With no permission fields, this post asks to clear extra's roles. That leaves boss as
        // the only admin for the next step.
        b.post("/admin/permissions", Map.of("userId", extra.getId().toString(), "newTeamId", team));
        // The page is read once here, so the message checked next can only come from the following
        // post.
        b.get("/admin/index");
        // Leaving out adminPermission asks to drop boss's own ADMIN role. Boss is the last admin,
        // so the change is refused and boss's roles stay as they were.
        b.post("/admin/permissions", Map.of("userId", boss.getId().toString(), "userPermission", "true", "sysadminPermission", "true", "newTeamId", team));
        assertTrue(b.get("/admin/index").body().contains("Cannot have less than one admin"));
        assertEquals(List.of("ADMIN", "SYSTEM_ADMIN", "USER"), roles(boss));
    }

    @Test
    void permissionsAreSavedFromThePageOfANonTeamAccount() throws Exception {
        User trial = member(accountService.createAccount("trial-" + UUID.randomUUID(), "2099-12-31", usageTierStore.findDefaultUsageTier(),
                false, 1, false), "trial", Role.USER, Role.ADMIN);
        Browser b = as(trial);
        // The team id is taken from the newTeamId field that the admin page renders, as a real
        // form submission would send it.
        String team = Pattern.compile("name=\"newTeamId\" value=\"(\\d+)\"").matcher(b.get("/admin/index").body())
                .results().findFirst().orElseThrow().group(1);
        b.post("/admin/permissions", Map.of("userId", trial.getId().toString(), "userPermission", "true", "adminPermission", "true",
                "shareCollectionsPermission", "true", "newTeamId", team));
        // The share-collections permission becomes the SHARE_COLLECTIONS role alongside the other
        // two.
        assertEquals(List.of("ADMIN", "SHARE_COLLECTIONS", "USER"), roles(trial));
    }

    @Test
    void bulkPermissionsFromCsv() throws Exception {
        User boss = admin(5);
        User clerk = member(boss.getAccount(), "clerk", Role.USER);
        Browser b = as(boss);
        String header = "User Mail,Licensed User,Admin,System Admin,Insights,Share Collections\n";
        // A row with two of the six columns is rejected as a format error.
        assertTrue(upload(b, "/admin/bulkPermissions", "file", header + clerk.getUserEmail() + ",yes\n", Map.of()).body()
                .contains("issue with the format of the CSV"));
        // The Admin column is false for boss, and boss is the only admin, so the upload is
        // refused.
        assertTrue(upload(b, "/admin/bulkPermissions", "file", header + boss.getUserEmail() + ",true,false,true,false,false\n", Map.of()).body()
                .contains("at least one user with the Admin role"));
        String ok = upload(b, "/admin/bulkPermissions", "file", header + clerk.getUserEmail() + ",true,true,false,true,false\nghost@adm.example,true,false,false,false,false\n", Map.of()).body();
        // The unknown address is named on the result page, and the row for clerk still applies.
        assertTrue(ok.contains("ghost@adm.example"), ok);
        // The Insights column maps to the VT_INSIGHTS_USER role.
        assertEquals(List.of("ADMIN", "USER", "VT_INSIGHTS_USER"), roles(clerk));
        // The download uses the upload's column order, so clerk's row reads back exactly as it was
        // sent.
        assertTrue(b.get("/admin/downloadBulkEdit.csv").body().contains(clerk.getUserEmail() + ",true,true,false,true,false"));
    }

    @Test
    void deletingUsersHandsSharedCollectionsToTheAccount() throws Exception {
        User boss = admin(5);
        User leaver = member(boss.getAccount(), "leaver", Role.USER);
        User other = member(boss.getAccount(), "other", Role.USER);
        // Two collections owned by leaver, one SHARED and one PRIVATE, let the test check which of
        // them the account takes over.
        db().update("insert into document_rag_collection(name, creation_date, last_update_date, user_id, account_id, status, visibility)"
                + " values ('shared', now(), now(), ?, ?, 'COMPLETED', 'SHARED'), ('private', now(), now(), ?, ?, 'COMPLETED', 'PRIVATE')",
                leaver.getId(), boss.getAccount().getId(), leaver.getId(), boss.getAccount().getId());
        Browser b = as(boss);
        b.post("/admin/delete", Map.of("userId", boss.getId().toString()));
        assertTrue(b.get("/admin/index").body().contains("Cannot delete yourself"));
        b.post("/admin/delete", Map.of("userId", leaver.getId().toString()));
        assertTrue(b.get("/admin/index").body().contains("has been deleted successfully"));
        // Only the shared collection stays with the account, with no owning user and the deleting
        // admin recorded.
        assertEquals(List.of("shared"), db().queryForList("select name from document_rag_collection where account_id = ? and user_id is null"
                + " and deleted_by_user_id = ?", String.class, boss.getAccount().getId(), boss.getId()));
        // Addresses are separated by newlines; the unknown one does not stop the deletion of
        // other.
        b.post("/admin/deleteMultipleUsers", Map.of("userNames", other.getUserEmail() + "\nnobody@adm.example"));
        assertEquals(0, db().queryForObject("select count(*) from users where id in (?, ?)", Integer.class, leaver.getId(), other.getId()));
    }

    @Test
    void nonAdminIsKeptOutOfAccountAdministration() throws Exception {
        User boss = admin(5);
        Browser b = as(member(boss.getAccount(), "plain", Role.USER));
        assertTrue(b.get("/admin/index").headers().firstValue("Location").orElse("").endsWith("/login"));
        // The POST is redirected just like the GET, and the count below shows boss was not
        // deleted.
        assertTrue(b.post("/admin/delete", Map.of("userId", boss.getId().toString())).headers().firstValue("Location").orElse("").endsWith("/login"));
        assertEquals(1, db().queryForObject("select count(*) from users where id = ?", Integer.class, boss.getId()));
    }

    @Test
    void defaultPromptAdministrationIsClosedToEveryRole() throws Exception {
        Browser b = as(admin(5));
        // Even an account admin is sent to login for both reading and resetting default prompts.
        assertTrue(b.get("/aiprompts").headers().firstValue("Location").orElse("").endsWith("/login"));
        assertTrue(b.post("/aiprompts/reset/simplify", Map.of()).headers().firstValue("Location").orElse("").endsWith("/login"));
    }

    @Test
    void teamsEditImportConfirmAndExport() throws Exception {
        User boss = admin(5);
        User mover = member(boss.getAccount(), "mover", Role.USER);
        Browser b = as(boss);
        // The team entry carries id -1, and the next check shows a Sales team created from it.
        b.post("/admin/updateTeams", Map.of("entries", "{\"teams\":[{\"id\":-1,\"name\":\"Sales\",\"description\":\"Sellers\"}],\"deletedTeams\":[]}"));
        assertTrue(b.get("/api/teams").body().contains("\"teamName\":\"Sales\""));
        // Import rows are team, description, user email. The preview renders the teams to be
        // created as form fields and flags the unknown user.
        String preview = upload(b, "/admin/importTeams", "file", "Support,Helpdesk," + mover.getUserEmail() + "\nLegal,,ghost@adm.example\n", Map.of()).body();
        assertTrue(preview.contains("name=\"createdTeams[0].teamName\""), preview);
        assertTrue(preview.contains("User does not exist"));
        // The confirmation posts the preview's indexed fields back. moveUserHistory is set true
        // for the moved user.
        HttpResponse<String> done = b.post("/admin/confirmTeamImport", Map.of("createdTeams[0].teamName", "Support", "createdTeams[0].miscellaneous", "Helpdesk",
                "assignedUsers[0].teamName", "Support", "assignedUsers[0].userName", mover.getUserEmail(), "moveUserHistory", "true"));
        assertEquals(200, done.statusCode());
        assertEquals("Support", db().queryForObject("select t.team_name from users u join teams t on t.id = u.team_id where u.id = ?", String.class, mover.getId()));
        // The export with users writes the same three-column row the import read.
        assertTrue(b.post("/admin/exportTeams", Map.of("users", "true")).body().contains("Support,Helpdesk," + mover.getUserEmail()));
        // An empty file is not previewed; the response redirects back to the admin index.
        assertTrue(upload(b, "/admin/importTeams", "file", "", Map.of()).headers().firstValue("Location").orElse("").endsWith("/admin/index"));
    }

    @Test
    void revisionHistoryExportsListTheAccountsRevisedScans() throws Exception {
        User boss = admin(5);
        Browser b = as(boss);
        b.post("/editor", Map.of("textToAnalyze", "We utilize many tools in order to commence the work. The report was written by the team."));
        // The highest scan id of boss after the first post identifies that scan, which the second
        // post revises.
        Long first = db().queryForObject("select max(id) from scans where user_id = ?", Long.class, boss.getId());
        b.post("/editor", Map.of("textToAnalyze", "We use tools to start the work. The team wrote the report.", "isRevision", "true",
                "currentScanId", first.toString()));
        assertTrue(b.get("/admin/exportReadabilityRevisions").body().startsWith("Account Id,Team Name,Username,Revision Id"));
        Browser cloud = as(createUser("cloud", Role.CLOUD_ADMIN, Role.USER, Role.ADMIN));
        // A cloud admin from a separate account exports the revisions of boss's account by its id.
        String csv = cloud.post("/sandboxAdmin/exportReadabilityRevisions", Map.of("accountId", boss.getAccount().getId().toString())).body();
        // After trimming, splitting on newlines counts the header and data rows but not a trailing
        // line break.
        assertEquals(3, csv.trim().split("\n").length, csv);
        assertTrue(csv.contains("," + first + ",Complete,"));
    }

    @Test
    void userSettingsPasswordThresholdsAndSupportEmail() throws Exception {
        User boss = admin(5);
        Browser b = as(boss);
        // A wrong old password is refused, and the error appears on the next page read.
        b.post("/setting", Map.of("oldPassword", "wrong", "password", "Newpass-22"));
        assertTrue(b.get("/").body().contains("Something went wrong!"));
        b.post("/setting/thresholds", Map.ofEntries(Map.entry("longSentenceGood", "6"), Map.entry("longSentenceBad", "16"),
                Map.entry("avgSentenceGood", "13"), Map.entry("avgSentenceBad", "19"), Map.entry("passiveGood", "5"), Map.entry("passiveBad", "11"),
                Map.entry("readabilityGood", "55"), Map.entry("readabilityBad", "35"), Map.entry("longSentenceCutoff", "22"),
                Map.entry("veryLongSentenceCutoff", "33"), Map.entry("gradeLevelGood", "9"), Map.entry("gradeLevelBad", "13"),
                Map.entry("lixGood", "31"), Map.entry("lixBad", "66")));
        // All fourteen threshold fields are posted, and lix_bad is stored as sent.
        assertEquals(66, db().queryForObject("select lix_bad from account_threshold_settings where account_id = ?", Integer.class, boss.getAccount().getId()));
        b.get("/setting");
        // The reset is reached by a plain GET; the setting pages are read around it as a browser
        // would.
        b.get("/setting/resetThresholds");
        b.get("/setting");
        // After the reset, lix_bad reads back as 65 instead of the 66 posted earlier.
        assertEquals(65, db().queryForObject("select lix_bad from account_threshold_settings where account_id = ?", Integer.class, boss.getAccount().getId()));
        b.post("/setting/contactSettings", Map.of("support-email", "help@adm.example"));
        assertTrue(b.get("/setting?support").body().contains("Updated Support email to help@adm.example"));
        // With the correct old password, the same change succeeds.
        b.post("/setting", Map.of("oldPassword", "Secret-1pass", "password", "Newpass-22"));
        assertTrue(b.get("/").body().contains("Password has been successfully set"));
    }

    @Test
    void systemAdministrationSettingsAndUnlock() throws Exception {
        User boss = admin(5);
        User editor = member(boss.getAccount(), "editor", Role.USER, Role.ADMIN);
        Browser b = as(boss);
        // The current email retention is read from the page, where the pattern allows a minus
        // sign, so it can be posted back unchanged.
        String emailDays = Pattern.compile("name=\"scanByEmailRetentionDays\" value=\"(-?\\d+)\"").matcher(b.get("/systemAdmin").body())
                .results().findFirst().orElseThrow().group(1);
        b.post("/systemAdmin/scanRetention", Map.of("scanRetentionDays", "30", "scanByEmailRetentionDays", emailDays, "enableSelfRegister", "true",
                "enableDelete", "true", "timeout", "45"));
        assertTrue(b.get("/systemAdmin").body().contains("successfully updated your system settings"));
        // concat_ws joins the three JSON fields with spaces. The posted timeout of 45 reads back
        // as 2700, which is 45 × 60.
        assertEquals("30 1 2700", db().queryForObject("select concat_ws(' ', account_settings->>'scanRetentionDays',"
                + " account_settings->>'scanByEmailRetentionDays', account_settings->>'timeout') from accounts where id = ?", String.class, boss.getAccount().getId()));
        // A non-integer timeout is refused with a validation message.
        b.post("/systemAdmin/scanRetention", Map.of("scanRetentionDays", "30", "scanByEmailRetentionDays", "5", "timeout", "soon"));
        assertTrue(b.get("/systemAdmin").body().contains("Please enter a valid integer number"));
        // Without the anonymize flag, the page warns that anonymization cannot be undone; with it,
        // anonymizing begins.
        b.post("/systemAdmin/setAnonUserNames", Map.of());
        assertTrue(b.get("/systemAdmin/?anonymize").body().contains("Cannot undo anonymization"));
        b.post("/systemAdmin/setAnonUserNames", Map.of("anonymize", "true"));
        assertTrue(b.get("/systemAdmin/?anonymize").body().contains("Now Anonymizing User Names in Insights"));
        Browser e = as(editor);
        // The editor takes the watchwords lock, which makes the editor's address appear on boss's
        // system admin page.
        assertEquals("Lock acquired", e.post("/watchwords/getWatchwordsLock", Map.of()).body());
        assertTrue(b.get("/systemAdmin").body().contains(editor.getUserEmail()));
        b.post("/systemAdmin/unlockByUserEmail", Map.of("userEmailWithLock", editor.getUserEmail(), "entity", "WATCHWORDS"));
        assertTrue(b.get("/systemAdmin?lock-user").body().contains("WATCHWORDS successfully unlocked"));
        // Unlocking by email leaves no lock owner anywhere in the account.
        assertEquals(0, db().queryForObject("select count(*) from account_lock_entity where account_id = ? and lock_owner is not null",
                Integer.class, boss.getAccount().getId()));
    }

    @Test
    void bulkDeleteSkipsOnlyTheAdminThemself() throws Exception {
        User boss = admin(5);
        User other = member(boss.getAccount(), "after", Role.USER);
        // The list names boss and another user. Only boss is skipped; the other user is deleted.
        as(boss).post("/admin/deleteMultipleUsers", Map.of("userNames", boss.getUserEmail() + "\n" + other.getUserEmail()));
        assertEquals(0, db().queryForObject("select count(*) from users where id = ?", Integer.class, other.getId()));
        assertEquals(1, db().queryForObject("select count(*) from users where id = ?", Integer.class, boss.getId()));
    }
}
