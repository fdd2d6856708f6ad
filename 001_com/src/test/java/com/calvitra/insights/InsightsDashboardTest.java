/*
 * Follows a document scan through to the insights dashboards for a user whose account has insights
 * enabled. The sample .docx is uploaded as multipart form data and the scan is awaited. The
 * readability pull job is then run directly through ReadabilityJobService so the scan reaches the
 * insights store. The dashboards, the CSV export, the usage table and saved views are checked,
 * including that another user cannot rename someone else's view. A second test checks what a user
 * without insights sees, and uploadSampleDocument and waitFor are also used by BackgroundJobsTest.
 */
package com.calvitra.insights;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.service.ReadabilityJobService;
import com.calvitra.vtinsights.domain.InsightsUserStore;
import com.calvitra.vtinsights.domain.SavedViewStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/** Scans made through the text-analysis stand-in reach the insights dashboards through the pull job. */
class InsightsDashboardTest extends AppTestBase {

    @Autowired
    private ScanStore scanStore;
    @Autowired
    private ReadabilityJobService jobService;
    @Autowired
    private InsightsUserStore insightsUserStore;
    @Autowired
    private Environment env;
    @Autowired
    private SavedViewStore savedViewStore;

    @Test
    void pullJobBringsScansIntoTheDashboardsAndTheirCsvAndSavedViews() throws Exception {
        User user = createUser("insights", UserRole.Role.USER, UserRole.Role.ADMIN);
        // The user in the second test skips this and gets the not-enabled message instead of
        // dashboards.
        accountService.setVTInsights(user.getAccount().getId(), true);
        Browser browser = new Browser();
        browser.signIn(user);
        browser.get("/");
        uploadSampleDocument(url("/uploadDocument"), browser);
        // The pull job is run only after exactly one scan has reached Complete.
        waitFor(() -> scanStore.findByUserIdAndStatus(user.getId(), "Complete").size() == 1);

        // Runs the job in process by its name; the waits below look for its effect instead of
        // assuming the call has finished the work.
        jobService.executeJob("Request For Readability Info Job");
        waitFor(() -> insightsUserStore.findByClearTextUserEmail(user.getUserEmail()) != null);
        // The last-month CSV must list the user before the page checks below run.
        waitFor(() -> csv(browser, "/insights/users/active?period=tr_m1").contains(user.getUserEmail()));

        String active = csv(browser, "/insights/users/active?period=tr_m1");
        assertThat(active).contains(user.getUserEmail());
        // The single scan in the period shows up as a table cell holding 1.
        assertThat(browser.get("/insights?period=tr_m1&interval=d").body()).doesNotContain("not enabled").contains("<td>1</td>");
        assertThat(browser.get("/insights/content/over-time?period=tr_m1&interval=w").statusCode()).isEqualTo(200);
        assertThat(browser.post("/insights/usage/byActiveUserTable", Map.of("period", "tr_m1", "page", "0")).body())
                .contains(user.getUserEmail());

        // The view URL starts from the calvitra.activation_url property, and the name carries the
        // user id so it can be found on the page.
        String saved = browser.post("/insights/savedViews", Map.of("url", env.getProperty("calvitra.activation_url") + "/insights?period=tr_m1", "name", "Last month " + user.getId())).body();
        assertThat(saved).contains("The view has been saved correctly.");
        assertThat(browser.get("/insights").body()).contains("Last month " + user.getId());

        // Saved views are looked up by the insights user's id, not the app user's id.
        Long viewId = savedViewStore.findByUserIdOrderById(insightsUserStore.findByClearTextUserEmail(user.getUserEmail()).getId()).get(0).getId();
        User other = createUser("insights", UserRole.Role.USER, UserRole.Role.ADMIN);
        accountService.setVTInsights(other.getAccount().getId(), true);
        Browser otherBrowser = new Browser();
        otherBrowser.signIn(other);
        otherBrowser.get("/");
        // Another insights-enabled admin tries to rename this view. Its answer is ignored; the
        // next check shows the owner still sees the original name.
        renameView(otherBrowser, viewId, "Taken over");
        assertThat(browser.get("/insights").body()).contains("Last month " + user.getId()).doesNotContain("Taken over");
        assertThat(renameView(browser, viewId, "Renamed " + user.getId())).contains("The view name has been updated correctly.");
    }

    private String renameView(Browser browser, Long viewId, String name) throws Exception {
        // Spaces become '+' and nothing else is encoded, so names must otherwise be valid in a
        // query string as they are.
        return browser.client.send(HttpRequest.newBuilder(url("/insights/savedViews?id=" + viewId + "&name=" + name.replace(" ", "+")))
                .header("X-XSRF-TOKEN", browser.csrf).header("Cookie", "XSRF-TOKEN=" + browser.csrf)
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void accountWithoutInsightsSeesTheAccessModalAndNoViews() throws Exception {
        User user = createUser("noinsights", UserRole.Role.USER, UserRole.Role.ADMIN);
        Browser browser = new Browser();
        browser.signIn(user);
        assertThat(browser.get("/insights").body()).contains("Insights is not enabled for your account or your user.");
        // A sub-page answers with a 302 redirect instead of showing the modal.
        assertThat(browser.get("/insights/users/over-time").statusCode()).isEqualTo(302);
    }

    private String csv(Browser browser, String path) {
        try {
            // Appends with '&', so path must already carry a query string.
            HttpResponse<String> r = browser.get(path + "&isCSV=true");
            assertThat(r.headers().firstValue("Content-Disposition")).hasValueSatisfying(v -> assertThat(v).contains(".csv"));
            return r.body();
        } catch (Exception e) {
            // Wrapped as unchecked because csv is called inside BooleanSupplier lambdas, which
            // cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Package-visible and static so BackgroundJobsTest can upload the same document.
     */
    static void uploadSampleDocument(URI target, Browser browser) throws Exception {
        byte[] doc;
        // Loaded from the test classpath; if the resource is missing, in is null and the read
        // throws.
        try (InputStream in = InsightsDashboardTest.class.getClassLoader().getResourceAsStream("data/CalviTra Sample Scan Document.docx")) {
            doc = in.readAllBytes();
        }
        // The nanoTime suffix makes it unlikely that the boundary occurs inside the document
        // bytes.
        String boundary = "----insights" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Insights sample.docx\"\r\n"
                + "Content-Type: application/vnd.openxmlformats-officedocument.wordprocessingml.document\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(doc);
        // The closing delimiter ends with '--', which marks the last part.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> r = browser.client.send(HttpRequest.newBuilder(target)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).header("X-XSRF-TOKEN", browser.csrf)
                .header("Cookie", "XSRF-TOKEN=" + browser.csrf)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        // The response body is attached as the failure description.
        assertThat(r.statusCode()).as(r.body()).isEqualTo(200);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 120 checks one second apart, twice the limit in BackgroundJobsTest, for the scan
        // and pull steps.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Thread.sleep(1000);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
