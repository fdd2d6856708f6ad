package com.calvitra.docrepo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.AppTestBase;
import com.calvitra.domain.UserRole.Role;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.tomcat.TomcatWebServer;
import org.springframework.boot.web.server.context.WebServerApplicationContext;

/**
 * SharePoint settings and their test, sign-in and browsing and a RAG collection built from
 * SharePoint files, against the Graph/SharePoint stand-in on 8094 and the RAG stand-in on 8093.
 * What is listed is compared with the stand-in's data folder.
 */
class SharepointDocRepoTest extends AppTestBase {
    /**
     * Resolved against the working directory, so the tests expect to run from a directory next to
     * the graph-data folder.
     */
    private static final Path SITES = Path.of("../graph-data/sites");
    /**
     * The siteUrl host is also where the sign-in link checked on the add-in page points, followed
     * by the tenant id.
     */
    private static final String SETTINGS = "{\"sharepointEnabled\":true,\"tenantId\":\"contoso.onmicrosoft.com\","
            + "\"clientId\":\"app-client-1\",\"clientSecret\":\"s3cret-value\",\"siteUrl\":\"http://localhost:8094\"}";
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Used only by session, to reach Tomcat's session manager behind the embedded web server.
     */
    @Autowired
    private WebServerApplicationContext context;

    @Test
    void sharepointSettingsAreSavedAndTheirSignInTested() throws Exception {
        // This flow adds SYSTEM_ADMIN, and its callback is expected to land on /systemAdmin rather
        // than /editor.
        Browser b = signedIn(Role.USER, Role.ADMIN, Role.SYSTEM_ADMIN);
        JsonNode saved = json.readTree(send(b, "GET", "/genai", null).body()).get("sharepointSettings");
        assertEquals("contoso.onmicrosoft.com", saved.get("tenantId").asText());
        // The settings read back must not contain the client secret as it was entered.
        assertNotEquals("s3cret-value", saved.get("clientSecret").asText());
        assertTrue(saved.get("redirectUrl").asText().endsWith("/docrepo/callback"));

        // Testing the settings returns an authorization URL and isAuthenticated false. Until that
        // URL's callback completes, check answers 500.
        JsonNode test = json.readTree(send(b, "POST", "/genai/sharepoint/test", SETTINGS).body());
        assertFalse(test.get("isAuthenticated").asBoolean());
        assertEquals(500, send(b, "GET", "/genai/sharepoint/check", null).statusCode());
        // A sign-in started from the settings test returns to /systemAdmin, while one started from
        // the authorization endpoint returns to /editor (see signInToSharepoint).
        assertEquals("/systemAdmin", callback(b, test.get("url").asText()).headers().firstValue("Location").orElseThrow());
        assertEquals("User is authenticated", send(b, "GET", "/genai/sharepoint/check", null).body());
        // Expects success to end the test sign-in, since check reports not authenticated right
        // after it.
        assertEquals(200, send(b, "POST", "/genai/sharepoint/success", null).statusCode());
        assertEquals("User is not authenticated", send(b, "GET", "/genai/sharepoint/check", null).body());
    }

    @Test
    void signedInUserListsPinsAndBrowsesWhatSharepointHolds() throws Exception {
        Browser b = signedIn(Role.USER, Role.ADMIN);
        HttpResponse<String> before = send(b, "GET", "/docrepo/sharepoint/sites", null);
        // Without a SharePoint sign-in in the session, the sites endpoint answers 401 with the
        // Graph-style error code in its body.
        assertEquals(401, before.statusCode());
        assertTrue(before.body().contains("InvalidAuthenticationToken"));
        String addIn = b.get("/add-in/sharepointAuth").body();
        assertTrue(addIn.contains("href=\"http://localhost:8094/contoso.onmicrosoft.com/oauth2/v2.0/authorize?client_id=app-client-1"));
        signInToSharepoint(b);
        assertTrue(json.readTree(send(b, "GET", "/docrepo/sharepoint/authorization", null).body()).get("isAuthenticated").asBoolean());

        // Sites are expected in case-insensitive name order, the same order that names builds from
        // the folders on disk.
        assertEquals(names(SITES, true), siteNames(b));
        String marketing = site(b, "Marketing").get("id").asText();
        // Pinning answers with the site list, with the pinned site first.
        assertTrue(json.readTree(send(b, "PUT", "/docrepo/sharepoint/sites/" + marketing + "/pin", null).body()).get(0).get("pinned").asBoolean());
        // The expected order after pinning is the folder order with Marketing moved to the front;
        // names returns a mutable list so it can be edited here.
        List<String> pinnedFirst = names(SITES, true);
        pinnedFirst.remove("Marketing");
        pinnedFirst.add(0, "Marketing");
        assertEquals(pinnedFirst, siteNames(b));
        // Unpinning answers 204 with no body, and the plain name order comes back.
        assertEquals(204, send(b, "DELETE", "/docrepo/sharepoint/sites/" + marketing + "/pin", null).statusCode());
        assertEquals(names(SITES, true), siteNames(b));

        // Sites are addressed by host and server-relative path here, not by the id used for
        // pinning.
        String site = "siteHost=localhost:8094&sitePath=/sites/Marketing";
        JsonNode drives = json.readTree(send(b, "GET", "/docrepo/sharepoint/collections?" + site, null).body());
        assertEquals(names(SITES.resolve("Marketing"), true), drives.findValuesAsText("name"));
        // Picks the Documents drive by its name, because its position in the name-ordered list is
        // not fixed, and browses from its path.
        String root = drives.get(drives.findValuesAsText("name").indexOf("Documents")).get("path").asText();
        JsonNode folders = json.readTree(send(b, "GET", "/docrepo/sharepoint/folders?" + site + "&path=" + enc(root), null).body());
        assertEquals(names(SITES.resolve("Marketing/Documents"), true), folders.findValuesAsText("name"));
        JsonNode files = json.readTree(send(b, "GET", "/docrepo/sharepoint/files?" + site + "&path=" + enc(root), null).body());
        assertEquals(names(SITES.resolve("Marketing/Documents"), false), files.findValuesAsText("name"));
        // Relies on Welcome.txt being the first file in name order under Documents; its reported
        // size must equal the file's size on disk.
        assertEquals(Files.size(SITES.resolve("Marketing/Documents/Welcome.txt")), files.get(0).get("size").asLong());
    }

    @Test
    void refusedSignInAndExpiredTokensGetTheCodesAnswer() throws Exception {
        Browser b = signedIn(Role.USER, Role.ADMIN);
        HttpResponse<String> refused = b.get("/docrepo/callback?code=not-issued");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().startsWith("AADSTS70008"));

        signInToSharepoint(b);
        Session session = session(b);
        // Replacing the token in the live session simulates expiry without waiting. The next
        // listing must still succeed, and the session must end up holding a different access
        // token, so the app has refreshed it.
        session.getSession().setAttribute("accessToken", "expired-token");
        assertEquals(names(SITES, true), siteNames(b));
        assertNotEquals("expired-token", session.getSession().getAttribute("accessToken"));

        session.getSession().setAttribute("accessToken", "expired-token");
        // With both tokens rejected, the refresh fails too, and the token endpoint's invalid_grant
        // error reaches the caller as a 400.
        session.getSession().setAttribute("refreshToken", "revoked-token");
        HttpResponse<String> revoked = send(b, "GET", "/docrepo/sharepoint/sites", null);
        assertEquals(400, revoked.statusCode());
        assertTrue(revoked.body().contains("invalid_grant"));
    }

    @Test
    void ragCollectionIsBuiltFromSharepointFilesAndReindexedWhenTheirHashChanged() throws Exception {
        Browser b = signedIn(Role.USER, Role.ADMIN);
        signInToSharepoint(b);
        String site = "siteHost=localhost:8094&sitePath=/sites/Marketing";
        JsonNode drives = json.readTree(send(b, "GET", "/docrepo/sharepoint/collections?" + site, null).body());
        String root = drives.get(drives.findValuesAsText("name").indexOf("Documents")).get("path").asText();
        String plans = json.readTree(send(b, "GET", "/docrepo/sharepoint/folders?" + site + "&path=" + enc(root), null).body()).get(0).get("path").asText();
        JsonNode welcome = json.readTree(send(b, "GET", "/docrepo/sharepoint/files?" + site + "&path=" + enc(root), null).body()).get(0);
        JsonNode notes = null;
        for (JsonNode file : json.readTree(send(b, "GET", "/docrepo/sharepoint/files?" + site + "&path=" + enc(plans), null).body())) {
            // Keeps the last file named Notes.txt; notes stays null if no such file is listed.
            notes = file.get("name").asText().equals("Notes.txt") ? file : notes;
        }
        // Notes.txt goes in with a hash it no longer has at SharePoint, as after an edit there
        String body = "{\"name\":\"SharePoint docs\",\"files\":[" + file(welcome, welcome.get("hash").asText()) + ","
                + file(notes, "stale-" + UUID.randomUUID()) + "]}";
        // Initializing returns the new collection and its id; indexing runs on after the answer,
        // hence awaitCompleted.
        long id = json.readTree(send(b, "POST", "/rag/document/initialize", body).body()).get("documentCollection").get("id").asLong();
        awaitCompleted(b, id);

        // Read as bytes so the SharePoint file served by the app can be compared byte for byte
        // with the file on disk.
        HttpResponse<byte[]> download = b.client.send(request(b, "POST", "/rag/document/download",
                "{\"collectionId\":" + id + ",\"documentName\":\"Welcome.txt\",\"documentSource\":\"SHAREPOINT\"}"), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(Files.readAllBytes(SITES.resolve("Marketing/Documents/Welcome.txt")), download.body());

        // Reindex is expected to return only files whose stored hash differs from their current
        // one. Welcome.txt went in with its real hash, so only Notes.txt comes back, carrying its
        // current hash.
        JsonNode reindexed = json.readTree(send(b, "POST", "/rag/document/initialize/reindex", "{\"id\":" + id + ",\"name\":\"SharePoint docs\"}").body());
        assertEquals(List.of("Notes.txt"), reindexed.findValuesAsText("name"));
        assertEquals(notes.get("hash").asText(), reindexed.get(0).get("hash").asText());
        awaitCompleted(b, id);
        HttpResponse<String> indexed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://localhost:8093/indexed?id=" + enc(notes.get("hash").asText()))).header("x-api-key", "local-rag-key").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("true", indexed.body());
    }

    private Browser signedIn(Role... roles) throws Exception {
        Browser b = new Browser() { };
        // Every test starts from here: a user with the given roles, signed in, with SharePoint
        // settings saved.
        b.signIn(createUser("sp", roles));
        assertEquals(200, send(b, "POST", "/genai/sharepoint/save", SETTINGS).statusCode());
        return b;
    }

    /** Follows the sign-in link to the identity stand-in and brings its code back to this app's callback. */
    private HttpResponse<String> callback(Browser b, String authorizationUrl) throws Exception {
        // The authorization URL answers with a redirect. b.client must not follow it; otherwise
        // the Location header is absent and orElseThrow fails.
        String location = b.client.send(HttpRequest.newBuilder(URI.create(authorizationUrl)).build(), HttpResponse.BodyHandlers.ofString())
                .headers().firstValue("Location").orElseThrow();
        // Keeps only the redirect's query, from the '?', and replays it on this app's callback,
        // dropping the redirect's own host and path.
        return b.get("/docrepo/callback" + location.substring(location.indexOf('?')));
    }

    private void signInToSharepoint(Browser b) throws Exception {
        String url = json.readTree(send(b, "GET", "/docrepo/sharepoint/authorization", null).body()).get("url").asText();
        assertEquals("/editor", callback(b, url).headers().firstValue("Location").orElseThrow());
    }

    private void awaitCompleted(Browser b, long id) throws Exception {
        // Polls up to 120 times at 500 ms, about a minute. path yields a missing node rather than
        // null, so an answer without a status just counts as not completed.
        for (int i = 0; i < 120 && !"COMPLETED".equals(json.readTree(send(b, "GET", "/rag/document/status/" + id, null).body()).path("status").asText()); i++) {
            Thread.sleep(500);
        }
        HttpResponse<String> status = send(b, "GET", "/rag/document/status/" + id, null);
        // Reads the status again so a failure message shows the last HTTP status and body.
        assertEquals("COMPLETED", json.readTree(status.body()).path("status").asText(), status.statusCode() + " " + status.body());
    }

    /**
     * Builds one entry of the initialize request's files array by string concatenation. Names and
     * paths go in verbatim, the Marketing site's path and host are fixed, and totalChunks is 0.
     */
    private static String file(JsonNode item, String hash) {
        return "{\"fileName\":\"" + item.get("name").asText() + "\",\"fileSize\":" + item.get("size").asLong() + ",\"totalChunks\":0,"
                + "\"hash\":\"" + hash + "\",\"fileSourceEnum\":\"SHAREPOINT\",\"path\":\"" + item.get("path").asText() + "\","
                + "\"sharepointPath\":\"/sites/Marketing\",\"sharepointHost\":\"localhost:8094\"}";
    }

    private List<String> siteNames(Browser b) throws Exception {
        // findValuesAsText collects every name field under sites in document order, so the list
        // keeps the server's ordering.
        return json.readTree(send(b, "GET", "/docrepo/sharepoint/sites", null).body()).get("sites").findValuesAsText("name");
    }

    private JsonNode site(Browser b, String name) throws Exception {
        for (JsonNode site : json.readTree(send(b, "GET", "/docrepo/sharepoint/sites", null).body()).get("sites")) {
            if (site.get("name").asText().equals(name)) {
                return site;
            }
        }
        throw new AssertionError(name);
    }

    /** Folder or file names under dir, sorted as SharePoint lists them. */
    private static List<String> names(Path dir, boolean folders) throws Exception {
        // Files.list holds a directory handle, so it is closed here. When folders is true only
        // directories are kept; otherwise only non-directories are.
        try (Stream<Path> children = Files.list(dir)) {
            return new ArrayList<>(children.filter(p -> Files.isDirectory(p) == folders).map(p -> p.getFileName().toString())
                    .sorted(String.CASE_INSENSITIVE_ORDER).toList());
        }
    }

    /** The browser's server-side session, to age its SharePoint tokens. */
    private Session session(Browser b) throws Exception {
        // Takes the first context under the Tomcat host, which assumes the app is its only
        // context, and looks up the session by the browser's JSESSIONID cookie value.
        Context app = (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost().findChildren()[0];
        return app.getManager().findSession(cookie(b, "JSESSIONID"));
    }

    private HttpResponse<String> send(Browser b, String method, String path, String body) throws Exception {
        return b.client.send(request(b, method, path, body), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest request(Browser b, String method, String path, String body) {
        // The header and the cookie carry the same XSRF value, as a double-submit check expects.
        String xsrf = cookie(b, "XSRF-TOKEN");
        return HttpRequest.newBuilder(url(path)).header("Content-Type", "application/json")
                .header("X-XSRF-TOKEN", xsrf).header("Cookie", "XSRF-TOKEN=" + xsrf)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
    }

    private static String cookie(Browser b, String name) {
        // Takes the last cookie stored under that name, so a reissued value wins over an older
        // one; if none is stored, it falls back to b.csrf.
        return ((CookieManager) b.client.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals(name)).reduce((first, last) -> last).map(HttpCookie::getValue).orElse(b.csrf);
    }

    private static String enc(String value) {
        // Drive paths and hashes go into query strings, so reserved characters are percent-encoded
        // and spaces become '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
