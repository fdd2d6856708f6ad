/*
 * Checks that each background job launched by a cloud administrator from the sandbox admin page
 * actually does its work. The test seeds data for one job to act on and launches that job by its
 * display name over HTTP. It then polls the stores through waitFor until the effect appears or a
 * minute has passed.
 */
package com.calvitra.insights;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.MonthlyUsageReportStore;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The Quartz jobs run when a cloud administrator launches them from /sandboxAdmin/quartz. */
class BackgroundJobsTest extends AppTestBase {

    @Autowired
    private MonthlyUsageReportStore monthlyUsageReportStore;
    @Autowired
    private AccountStore accountStore;
    @Autowired
    private ScanStore scanStore;

    @Test
    void sandboxAdminListsAndLaunchesTheJobs() throws Exception {
        Browser admin = new Browser();
        admin.signIn(createUser("cloudadmin", UserRole.Role.USER, UserRole.Role.CLOUD_ADMIN));
        // The page must offer the four listed jobs and must not offer the on-premise email poller.
        assertThat(admin.get("/sandboxAdmin/quartz").body()).contains("Monthly Report Job", "Auto Delete Expired Accounts Job",
                "Request For Readability Info Job", "Auto Delete Scans Job").doesNotContain("On Premise Email Poller Job");

        User user = createUser("monthly", UserRole.Role.USER);
        launch(admin, "Monthly Report Job");
        // A monthly report row for the new user is the sign that the report job has run.
        waitFor(() -> monthlyUsageReportStore.findTop1ByUserIdOrderByStartDateDesc(user.getId()) != null);

        Account expired = createUser("expired", UserRole.Role.USER).getAccount();
        // Seven months past expiry, so the deletion job is expected to remove the account
        // entirely.
        expired.setExpiresOn(Timestamp.valueOf(LocalDateTime.now().minusMonths(7)));
        accountStore.save(expired);
        launch(admin, "Auto Delete Expired Accounts Job");
        waitFor(() -> accountStore.findById(expired.getId()).isEmpty());

        User owner = createUser("retention", UserRole.Role.USER, UserRole.Role.SYSTEM_ADMIN);
        Browser browser = new Browser();
        browser.signIn(owner);
        // A retention of one day with deletion enabled makes any scan older than a day eligible
        // for the delete job.
        browser.post("/systemAdmin/scanRetention", Map.of("scanRetentionDays", "1", "scanByEmailRetentionDays", "1", "enableDelete", "true", "timeout", ""));
        browser.get("/");
        InsightsDashboardTest.uploadSampleDocument(url("/uploadDocument"), browser);
        // Waits until the scan has finished either way, completed or in error, before it is
        // back-dated.
        waitFor(() -> scanStore.findByUserId(owner.getId()).get(0).getCompletedDate() != null
                || "Error".equals(scanStore.findByUserId(owner.getId()).get(0).getStatus()));
        Scan scan = scanStore.findByUserId(owner.getId()).get(0);
        // Back-dated five days, which is past the one-day retention set above.
        scan.setCompletedDate(Timestamp.valueOf(LocalDateTime.now().minusDays(5)));
        scanStore.save(scan);
        launch(admin, "Auto Delete Scans Job");
        // The scan row is expected to stay, with status Deleted, rather than be removed.
        waitFor(() -> scanStore.findByUserIdAndStatus(owner.getId(), "Deleted").size() == 1);
    }

    private void launch(Browser admin, String job) throws Exception {
        // Job names contain spaces, so they are URL-encoded into the query.
        assertThat(admin.get("/sandboxAdmin/launchQuartzJobs?quartzJob=" + URLEncoder.encode(job, StandardCharsets.UTF_8)).statusCode())
                .isEqualTo(200);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 60 checks one second apart. The final assert evaluates the condition again, so a
        // success after the last check still passes.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(1000);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
