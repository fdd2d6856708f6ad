package com.calvitra.scan;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Revisions, delete, cancel and the exports of a scan (CSV, Excel, annotated Word). */
class ScanOutputsTest extends ScanTestBase {

    @Autowired
    private ScanStore store;

    @Test
    void revisionsAreDetectedUnboundBoundAndDeleted() throws Exception {
        Browser browser = signedIn("revisions");
        long first = complete(browser, upload(browser, "plan.docx", docx(REPORT)));
        long second = complete(browser, upload(browser, "plan-v2.docx", docx(REPORT)));
        assertThat(revisionOf(second)).isNotNull().isEqualTo(revisionOf(first));

        browser.post("/scans/unbindFromRevision", Map.of("scanId", "" + second));
        assertThat(revisionOf(second)).isNull();
        assertThat(browser.get("/scans").body()).contains("Scan Unbound from Revision");
        assertThat(browser.post("/scans/markRevisionTableList", Map.of("scanID", "" + second)).body()).contains("plan.docx");

        browser.post("/scans/bindRevisions", Map.of("startingScan", "" + first, "destScan", "" + second));
        assertThat(revisionOf(second)).isNotNull().isEqualTo(revisionOf(first));
        assertThat(browser.get("/scans").body()).contains("Scan has been added as a revision");
        browser.post("/scans/delete", Map.of("scanId", "" + first));
        assertThat(browser.get("/scans").body()).contains("Scan is not latest Scan in Revision meaning it cannot be deleted.");
        browser.post("/scans/delete", Map.of("scanId", "" + second, "deleteAllInRevision", "true"));
        assertThat(browser.get("/scans").body()).contains("All Scans in Revision Deleted");
        assertThat(store.findById(first).orElseThrow().getStatus()).isEqualTo("Deleted");
    }

    @Test
    void cancelledScanShowsTheCancelMessage() throws Exception {
        Browser browser = signedIn("cancel");
        long id = scanId(browser.post("/editor", Map.of("textToAnalyze", "A note to cancel.")));
        assertThat(browser.post("/cancelScan/" + id, Map.of()).body()).contains("\"normal\":\"cancelled\"");
        assertThat(browser.get("/scans/" + id).body()).contains("Scan cancelled by user");
        assertThat(browser.post("/cancelEmailScan", Map.of()).body()).contains("\"normal\":\"completed\"");
    }

    @Test
    void watchWordsAndIgnoredTermsFoundAreExportedAsCsv() throws Exception {
        User admin = createUser("lists", UserRole.Role.USER, UserRole.Role.ADMIN);
        Browser browser = new Browser() { };
        browser.signIn(admin);
        browser.get("/");
        browser.post("/watchwords/getWatchwordsLock", Map.of());
        assertThat(browser.post("/watchwords/updateWatchWords", Map.of("description", "plain words", "entries",
                "[{\"category\":\"Plain words\",\"terms\":[{\"term\":\"implementation\",\"description\":\"Say doing\","
                        + "\"case_sensitive\":false,\"language\":\"all\",\"changeTo\":\"\"}]}]")).body())
                .isEqualTo("Watch words updated successfully.");
        browser.post("/ignoreList/getIgnoreListLock", Map.of());
        browser.post("/ignoreList/updateWhitelist", Map.of("whitelist", "[\"finance team\"]"));
        long id = complete(browser, upload(browser, "lists.docx", docx(REPORT)));

        assertThat(browser.get("/exportWWOccurrences?scanId=" + id).body()).startsWith(
                "Category,Search Term,Description,Case Sensitive,Language,Occurrences").contains("Plain words,implementation,Say doing,false,all,1");
        assertThat(browser.get("/exportWhitelistOccurrences?scanId=" + id).body()).startsWith("Term,Occurrences").contains("finance team,1");
    }

    @Test
    void annotatedWordAndExcelReportsCarryTheFindings() throws Exception {
        Browser browser = signedIn("reports");
        long id = complete(browser, upload(browser, "findings.docx", docx(REPORT)));
        long documentId = store.findById(id).orElseThrow().getDocument().getId();
        assertThat(browser.get("/scans/" + id).body()).contains("Annotated document");

        assertThat(browser.get("/validateDocument/" + documentId).body()).isEmpty();
        try (XWPFDocument annotated = new XWPFDocument(new ByteArrayInputStream(bytes(browser,
                "/document/" + documentId + "/true/true/true/true/true/true/true")))) {
            assertThat(annotated.getComments()).extracting(c -> c.getText())
                    .anySatisfy(t -> assertThat(t).contains("\"was written\" in the active voice"))
                    .anySatisfy(t -> assertThat(t).contains("without 'quickly'"));
        }
        assertThat(cells(bytes(browser, "/documentExcel/" + id + "/5/true/true/true/true/true/true/true/true")))
                .contains("Readability: 50", "Grade Level: 10.9", "Try to make \"decision\" into a verb.");
        Scan noLanguage = store.findById(id).orElseThrow();
        noLanguage.setLanguage(null);
        store.save(noLanguage);
        assertThat(cells(bytes(browser, "/documentExcel/" + id + "/5/true/true/true/true/true/true/true/true")))
                .contains("Grade Level: 10.9", "Try to make \"decision\" into a verb.");
        assertThat(cells(bytes(browser, "/exportScanList"))).contains("findings.docx", "55");
        assertThat(browser.get("/validateDocument/" + Long.MAX_VALUE).body()).contains("Error creating document. Contact support");
    }

    @Test
    void pdfResultsOfferNoAnnotatedDocument() throws Exception {
        Browser browser = signedIn("pdf");
        String text = "BT /F1 12 Tf 72 700 Td (" + REPORT[0] + ") Tj ET";
        byte[] pdf = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page"
                + "/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>>"
                + "endobj\n4 0 obj<</Length " + text.length() + ">>stream\n" + text + "\nendstream\nendobj\ntrailer<</Root 1 0 R>>\n%%EOF").getBytes();
        long id = complete(browser, upload(browser, "notes.pdf", pdf));
        assertThat(browser.get("/scans/" + id).body()).contains("Original document").doesNotContain("Annotated document");
    }

    @Test
    void scanListColoursEachDeltaOfARevisionByItsOwnSign() throws Exception {
        Browser browser = signedIn("deltas");
        complete(browser, upload(browser, "memo.docx", docx(REPORT)));
        complete(browser, upload(browser, "memo-v2.docx", docx(REPORT[0], REPORT[1], REPORT[2], "It was approved.")));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(bytes(browser, "/exportScanList")))) {
            DataFormatter format = new DataFormatter();
            Row latest = StreamSupport.stream(book.getSheetAt(0).spliterator(), false)
                    .filter(row -> format.formatCellValue(row.getCell(9)).startsWith("(")).findFirst().orElseThrow();
            // shorter sentences on average (green), more passive sentences (red)
            assertThat(format.formatCellValue(latest.getCell(9))).startsWith("(-");
            assertThat(format.formatCellValue(latest.getCell(11))).doesNotStartWith("(-").isNotEqualTo("(0.0)");
            assertThat(latest.getCell(11).getCellStyle().getIndex()).isNotEqualTo(latest.getCell(9).getCellStyle().getIndex());
        }
    }

    private Long revisionOf(long scanId) {
        Scan scan = store.findById(scanId).orElseThrow();
        return scan.getRevision() == null ? null : scan.getRevision().getId();
    }

    /** The text of every cell of the workbook's first sheet. */
    private static String cells(byte[] xlsx) throws Exception {
        StringBuilder text = new StringBuilder();
        DataFormatter format = new DataFormatter();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            book.getSheetAt(0).forEach(row -> row.forEach(cell -> text.append(format.formatCellValue(cell)).append('|')));
        }
        return text.toString();
    }

    private byte[] bytes(Browser browser, String path) throws Exception {
        HttpResponse<byte[]> r = browser.client.send(HttpRequest.newBuilder(url(path)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertThat(r.statusCode()).isEqualTo(200);
        return r.body();
    }
}
