package com.calvitra.scan;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Each scan kind from the home page to its results, through the text-analysis stand-in, and the paragraph scoring. */
class ScanJobsTest extends ScanTestBase {

    @Autowired
    private ScanStore scanStore;

    @Test
    void homePageOffersTheThreeScansAndTheMonthsUsage() throws Exception {
        Browser browser = signedIn("home");
        String home = browser.get("/").body();
        assertThat(home).contains("id=\"upload\"", "action=\"/analyzeWebpage\"", "action=\"/editor\"", "<td>Documents</td><td>0</td><td>5</td>");
    }

    @Test
    void uploadedDocumentProgressesToResultsComputedFromIt() throws Exception {
        Browser browser = signedIn("upload");
        assertThat(browser.post("/checkQuota/DOC", Map.of()).body()).contains("\"normal\":\"true\"");
        long id = complete(browser, upload(browser, "report.docx", docx(REPORT)));

        assertThat(browser.get("/scans/" + id).body()).contains("report.docx", "<td>Words</td><td>55</td>", "<td>Sentences</td><td>3</td>", "<td>Passive voice</td><td>33.33%</td>");
        String all = browser.post("/scanTableFull", Map.of("scanId", "" + id, "page", "0")).body();
        assertThat(all).contains("The committee approved", ">was written</span>", "passive-color-highlight", "<td>38</td>");
        String issues = browser.post("/showIssues", Map.of("scanId", "" + id, "page", "0")).body();
        assertThat(issues).contains("finance team").doesNotContain("The committee approved");
    }

    @Test
    void refusedUploadsGiveTheCodesOwnAnswers() throws Exception {
        User user = createUser("refused", UserRole.Role.USER);
        Browser browser = new Browser() { };
        browser.signIn(user);
        long empty = new JSONObject(upload(browser, "empty.docx", new byte[0]).body()).getLong("id");
        assertThat(status(browser, empty)).isEqualTo("Error");
        assertThat(browser.get("/scans/" + empty).body()).contains("We could not analyze the document \"empty.docx\" for readability.");

        assertThat(upload(browser, "notes.zip", new byte[] {'P', 'K', 5, 6}).statusCode()).isEqualTo(503);

        for (int i = 0; i < 5; i++) {
            scanStore.save(Scan.builder().user(user).title("used " + i).scanType(ScanType.DOC.getId()).status("Complete")
                    .wordCount(10).startedDate(new Date()).completedDate(new Date()).build());
        }
        assertThat(browser.post("/checkQuota/DOC", Map.of()).body()).contains("\"normal\":\"false\"");
        assertThat(new JSONObject(upload(browser, "late.docx", docx("One more.")).body()).getString("status")).isEqualTo("No quota");
    }

    @Test
    void webPageIsFetchedAndAnalysedOrReportedUnreadable() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] page = ("<html><head><title>Harbour Ferry</title></head><body><p>The ferry leaves the north pier every thirty minutes."
                    + "</p><p>Tickets were purchased by the commuters at the kiosk.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/ferry.html");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
            exchange.getResponseBody().write(found ? page : new byte[0]);
            exchange.close();
        });
        site.start();
        try {
            Browser browser = signedIn("url");
            String base = "http://127.0.0.1:" + site.getAddress().getPort();
            long id = scanId(browser.post("/analyzeWebpage", Map.of("urlScan", base + "/ferry.html")));
            assertThat(status(browser, id)).isEqualTo("Complete");
            assertThat(browser.get("/scans/" + id).body()).contains("Harbour Ferry", "<td>Words</td><td>18</td>");
            assertThat(browser.post("/scanTableFull", Map.of("scanId", "" + id, "page", "0")).body()).contains("were purchased");

            long missing = scanId(browser.post("/analyzeWebpage", Map.of("urlScan", base + "/gone.html")));
            assertThat(status(browser, missing)).isEqualTo("Error");
            assertThat(browser.get("/scans/" + missing).body()).contains("We could not analyze the url \"" + base + "/gone.html\"");
        } finally {
            site.stop(0);
        }
    }

    @Test
    void editorAnalysesTextScansXhtmlAndExportsWord() throws Exception {
        Browser browser = signedIn("editor");
        assertThat(browser.get("/editor").body()).contains("name=\"textToAnalyze\"");
        long id = scanId(browser.post("/editor", Map.of("textToAnalyze", "The garden was watered by the children. Bees visit the flowers.")));
        assertThat(status(browser, id)).isEqualTo("Complete");
        assertThat(browser.post("/scanTableFull", Map.of("scanId", "" + id, "page", "0")).body()).contains("Bees visit the flowers.", "<td>11</td>");

        JSONObject xhtml = new JSONObject(browser.post("/editor/scanXHTML",
                Map.of("title", "Notes", "xhtml", "<p>The letter was signed by the mayor.</p><p>It is short.</p>")).body());
        assertThat(xhtml.getString("status")).isEqualTo("Complete");
        assertThat(xhtml.getInt("wordCount")).isEqualTo(10);

        HttpResponse<byte[]> word = browser.client.send(HttpRequest.newBuilder(url("/editor/exportToDocx"))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", "XSRF-TOKEN=" + browser.csrf)
                .POST(HttpRequest.BodyPublishers.ofString("title=Notes&xhtml=%3Cp%3EThe+letter+was+signed.%3C%2Fp%3E&_csrf=" + browser.csrf))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        try (XWPFDocument doc = new XWPFDocument(new java.io.ByteArrayInputStream(word.body()))) {
            assertThat(doc.getParagraphs()).anySatisfy(p -> assertThat(p.getText()).contains("The letter was signed."));
        }
    }

    @Test
    void freeTierAllowsOneTextRevisionPerScan() throws Exception {
        Browser browser = signedIn("revise");
        long id = scanId(browser.post("/editor", Map.of("textToAnalyze", "First draft of the note.")));
        status(browser, id);
        long revision = scanId(browser.post("/editor", Map.of("textToAnalyze", "Second draft of the note.", "isRevision", "true",
                "currentScanId", "" + id)));
        status(browser, revision);
        String refused = browser.post("/editor", Map.of("textToAnalyze", "Third draft.", "isRevision", "true", "currentScanId", "" + id)).body();
        assertThat(refused).contains("You cannot have more than 1 revisions per scan.");
    }

    @Test
    void progressHistoryAndResultPagesFollowTheScan() throws Exception {
        Browser browser = signedIn("history");
        long id = complete(browser, upload(browser, "history.docx", docx(REPORT)));
        assertThat(browser.get("/scanprogress?scanId=" + id).body()).isEqualTo("{\"status\":\"Complete\",\"scanId\":" + id + "}");
        assertThat(browser.get("/scans").body()).contains("Analysis History");
        assertThat(browser.post("/scansResult", Map.of("page", "0")).body()).contains("history.docx", "Complete");
        assertThat(browser.get("/scanQueueFull").body()).contains("Too many analyses are waiting.");
        assertThat(browser.get("/scanError").statusCode()).isEqualTo(200);
        assertThat(browser.get("/scanInProgress").headers().firstValue("Location")).hasValue("/");

        Browser other = signedIn("other");
        assertThat(other.get("/scans/" + id).body()).contains("The scan could not be found.");
    }

    @Test
    void usagePageCountsCompletedScansAgainstTheTierQuotas() throws Exception {
        Browser browser = signedIn("usage");
        browser.get("/scans/" + complete(browser, upload(browser, "usage.docx", docx("One short line of text."))));
        assertThat(browser.get("/usage").body()).contains("Plan: FREE", "<td>Documents</td><td>1</td><td>5</td>");
        assertThat(browser.post("/checkQuota/URL", Map.of()).body()).contains("\"normal\":\"true\"");
    }

    @Test
    void paragraphScoresAreTheGradeLevelsOfEachParagraph() throws Exception {
        Browser browser = signedIn("score");
        HttpResponse<String> scores = browser.client.send(HttpRequest.newBuilder(url("/llm/scoreParagraphs"))
                .header("Content-Type", "application/json").header("X-XSRF-TOKEN", browser.csrf).header("Cookie", "XSRF-TOKEN=" + browser.csrf)
                .POST(HttpRequest.BodyPublishers.ofString("[\"The cat sat on the mat.\",\"" + REPORT[1] + "\"]")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(scores.body()).isEqualTo("[0.0,19.1]");
    }

    @Test
    void runOnDocumentWithAGradeLevelAboveAThousandCompletes() throws Exception {
        Browser browser = signedIn("runon");
        long id = complete(browser, upload(browser, "runon.docx", docx(String.join(" ", Collections.nCopies(3000, "word")))));
        assertThat(browser.get("/scans/" + id).statusCode()).isEqualTo(200);
    }
}
