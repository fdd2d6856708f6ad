/*
 * Exercises the AI writing assistant, RAG document collections, chat history and the notification
 * stream over HTTP. signedIn returns a browser whose CSRF token is read from /add-in/session.
 * json, send and withCsrf then attach that token as both cookie and header on every JSON call.
 * Streamed answers are read through option, which rejoins the pieces of one option.
 * buildCollection creates a collection, uploads each file in two chunks and polls until indexing
 * completes. Some checks call autowired services directly: chat history, SSE connection caps, the
 * share audit and the collection store.
 */
package com.calvitra.ai;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.notification.sse.service.SseService;
import com.calvitra.rag.domain.CollectionVisibility;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagCollectionStatus;
import com.calvitra.rag.repository.DocumentRagCollectionShareAuditRepository;
import com.calvitra.rag.store.DocumentRagCollectionStore;
import com.calvitra.service.ChatSessionHistoryService;
import com.calvitra.utils.CryptUtil;

import java.net.HttpCookie;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The AI writing assistant against the LLM (8092) and RAG (8093) stand-ins. */
class AiAssistantJobsTest extends AppTestBase {

    /**
     * BEES and ETNA are the collection documents. Their SHA-256 hashes serve as document ids, and
     * a bee question must cite only BEES.
     */
    private static final String BEES = "Honey bees communicate the location of flowers through the waggle dance. "
            + "The duration of the waggle run tells the other bees how far away the flowers are.";
    private static final String ETNA = "Mount Etna on the island of Sicily is one of the most active volcanoes in the world.";

    @Autowired
    private ChatSessionHistoryService chatHistory;
    @Autowired
    private SseService sseService;
    @Autowired
    private DocumentRagCollectionShareAuditRepository shareAudit;
    @Autowired
    private DocumentRagCollectionStore collectionStore;

    @Test
    void aiSettingsPageTestsConnectionsAndSaves() throws Exception {
        // An ADMIN reaches /genai. A plain USER is redirected to /login, as the last check shows.
        Browser admin = signedIn(createUser("genai", UserRole.Role.ADMIN, UserRole.Role.USER));
        assertThat(admin.get("/genai").body()).contains("\"aiEnabled\":true", "\"ragEnabled\":true");

        HttpResponse<String> ai = json(admin, "/genai/ai/test",
                "{\"aiFramework\":\"OLLAMA\",\"aiEndpoint\":\"http://localhost:8092\",\"aiModel\":\"local-model\"}");
        assertThat(ai.body()).isEqualTo("Success - The connection was successful.");
        // A malformed endpoint is rejected by validation with a message. An unreachable RAG
        // endpoint instead gives 500.
        assertThat(json(admin, "/genai/ai/test", "{\"aiFramework\":\"OLLAMA\",\"aiEndpoint\":\"not a url\",\"aiModel\":\"m\"}").body())
                .isEqualTo("Failed - The provided AI endpoint is not a valid URL");
        assertThat(json(admin, "/genai/rag/test", "{\"ragEndpoint\":\"http://localhost:8093\"}").body())
                .isEqualTo("Success - The connection was successful.");
        assertThat(json(admin, "/genai/rag/test", "{\"ragEndpoint\":\"http://localhost:8091/none\"}").statusCode()).isEqualTo(500);

        // aiSettings is itself JSON held in a string value, which is why its inner quotes are
        // escaped twice.
        assertThat(json(admin, "/genai/ai/save", "{\"aiSettings\":\"{\\\"aiEnabled\\\":false}\"}").body())
                .isEqualTo("We have successfully updated your system settings.");
        assertThat(admin.get("/genai").body()).contains("\"aiEnabled\":false");

        Browser user = signedIn(createUser("genai-user", UserRole.Role.USER));
        assertThat(user.get("/genai").headers().firstValue("Location")).hasValue("/login");
    }

    @Test
    void rewritesStreamTheRewrittenSentenceAndAreRateLimited() throws Exception {
        Browser browser = signedIn(createUser("rewrite", UserRole.Role.USER));
        String passive = "The report was written by the manager.";
        // For a passive issue, rewrite option 1 must be the active-voice sentence.
        HttpResponse<String> active = json(browser, "/llm/simplify",
                "{\"text\":\"" + passive + "\",\"issueType\":\"passives\",\"issueText\":\"" + passive + "\"}");
        assertThat(active.statusCode()).isEqualTo(200);
        assertThat(option(active.body(), 1)).isEqualTo("The manager wrote the report.");
        // A second rewrite straight after the first is refused with 429. The 2.1-second sleeps
        // before each later call let the rate limit pass.
        assertThat(json(browser, "/llm/rephrase", "{\"text\":\"x\"}").statusCode()).isEqualTo(429);

        Thread.sleep(2100);
        String plain = option(json(browser, "/llm/simplify", "{\"text\":\"We utilize a large number of tools in order to "
                + "facilitate testing.\",\"issueType\":\"other\"}").body(), 1);
        assertThat(plain).isEqualTo("We use many tools to help testing.");
        Thread.sleep(2100);
        assertThat(option(json(browser, "/llm/simplifyLongSentence", "{\"text\":\"The project was finished in March, and "
                + "the team celebrated with a dinner.\"}").body(), 1)).contains("The team celebrated with a dinner.");
    }

    @Test
    void visiChatKeepsAndClearsItsHistory() throws Exception {
        Browser browser = signedIn(createUser("chat", UserRole.Role.USER));
        // Option 0 carries the chat answer. It must keep the meaning while dropping "in order to".
        String reply = option(json(browser, "/llm/generalise", "{\"prompt\":\"Rewrite: we utilize tools in order to test.\"}").body(), 0);
        assertThat(reply).contains("tools to test").doesNotContain("in order to");
        // The chat history is stored under the session id. One exchange leaves three entries in
        // it.
        String session = cookie(browser, "JSESSIONID");
        assertThat(chatHistory.findById(session)).hasValueSatisfying(h -> assertThat(h.getChatHistory()).hasSize(3));

        // The empty POST clears the stored history for this session, so a lookup by the session id
        // finds nothing afterwards.
        assertThat(json(browser, "/editor/clearChatHistory", "").statusCode()).isEqualTo(200);
        assertThat(chatHistory.findById(session)).isEmpty();
    }

    @Test
    void ragCollectionIsBuiltRenamedDownloadedAnsweredFromAndDeleted() throws Exception {
        Browser browser = signedIn(createUser("rag", UserRole.Role.USER));
        // The progress stream is opened before the build so the completion event is not missed.
        // BodyHandlers.ofString finishes only when the server ends the stream, and get waits up to
        // 30 seconds for that.
        CompletableFuture<HttpResponse<String>> progress = browser.client.sendAsync(
                HttpRequest.newBuilder(url("/rag/document/progress")).build(), HttpResponse.BodyHandlers.ofString());
        long id = buildCollection(browser, "Nature " + UUID.randomUUID(), "bees.txt", BEES, "etna.txt", ETNA);
        assertThat(progress.get(30, TimeUnit.SECONDS).body()).contains("event:indexing-collection-completed-event");

        assertThat(json(browser, "/rag/document/initialize", "{\"name\":\"\",\"files\":[]}").body())
                .isEqualTo("Failed - The collection name entered is blank. Please enter a name for the collection");
        // Renames use PUT. send is used because json always posts.
        assertThat(send(browser, "PUT", "/rag/document/collections/" + id, "{\"name\":\"Renamed " + id + "\"}").body())
                .isEqualTo("Collection updated successfully");
        assertThat(browser.get("/rag/document/collections").body()).contains("Renamed " + id);
        assertThat(json(browser, "/rag/document/collections/" + id + "/lastUsed", "{}").statusCode()).isEqualTo(200);
        // Downloading a stored file returns its text unchanged.
        assertThat(json(browser, "/rag/document/download", "{\"collectionId\":" + id
                + ",\"documentName\":\"etna.txt\",\"documentSource\":\"LOCAL\"}").body()).isEqualTo(ETNA);

        // documentIds are the same SHA-256 hex values that buildCollection sent when the files
        // were uploaded.
        HttpResponse<String> answer = json(browser, "/llm/documentRag", "{\"prompt\":\"How do bees tell other bees where "
                + "flowers are?\",\"documentIds\":[\"" + sha256(BEES) + "\",\"" + sha256(ETNA) + "\"]}");
        assertThat(option(answer.body(), 0)).contains("waggle dance");
        assertThat(answer.body()).contains("\"citations\":[", "\"filename\":\"bees.txt\"").doesNotContain("etna.txt");
        Browser anonymous = new Browser() { };
        for (int i = 0; i < 25; i++) {
            assertThat(anonymous.get("/add-in/session").body()).contains("\"isSignedIn\":false");
        }

        assertThat(send(browser, "DELETE", "/rag/document/collections/" + id, "").statusCode()).isEqualTo(200);
        // A second delete of the same id answers 404.
        assertThat(send(browser, "DELETE", "/rag/document/collections/" + id, "").statusCode()).isEqualTo(404);
    }

    @Test
    void duplicateCollectionNameIsRefused() throws Exception {
        Browser browser = signedIn(createUser("ragdup", UserRole.Role.USER));
        String name = "Dup " + UUID.randomUUID();
        buildCollection(browser, name, "etna.txt", ETNA);
        assertThat(json(browser, "/rag/document/initialize", "{\"name\":\"" + name + "\",\"files\":[]}").body())
                .isEqualTo("Failed - The collection name entered is already in use. Please enter a unique name for the collection");
    }

    @Test
    void collectionIsSharedWithAUserOfTheAccountAndAudited() throws Exception {
        User owner = createUser("share", UserRole.Role.USER, UserRole.Role.SHARE_COLLECTIONS);
        // The colleague is registered in the owner's account, so the owner's user list can offer
        // them for sharing.
        User colleague = registrationService.registration("colleague-" + UUID.randomUUID() + "@test.example", null, "Col",
                "League", owner.getAccount(), false, null, List.of(UserRole.Role.USER), false, false,
                CryptUtil.hashPassword("Secret-1pass"));
        Browser browser = signedIn(owner);
        assertThat(browser.get("/api/users").body()).contains(colleague.getUserEmail());
        assertThat(browser.get("/api/teams").body()).contains("Default team");
        long id = buildCollection(browser, "Shared " + UUID.randomUUID(), "bees.txt", BEES);

        // Shares with one user, no teams, read-only permission.
        HttpResponse<String> shared = json(browser, "/rag/document/collections/" + id + "/share/batch",
                "{\"userIds\":[" + colleague.getId() + "],\"teamIds\":[],\"permission\":\"READ_ONLY\"}");
        assertThat(shared.statusCode()).isEqualTo(200);
        // anySatisfy is used because the audit table can also hold rows written by other tests.
        assertThat(shareAudit.findAll()).anySatisfy(a -> {
            assertThat(a.getCollectionId()).isEqualTo(id);
            assertThat(a.getSharedWithId()).isEqualTo(colleague.getId());
            assertThat(a.getSharedByUserId()).isEqualTo(owner.getId());
        });

        Browser other = signedIn(colleague);
        assertThat(other.get("/rag/document/collections").body()).contains("bees.txt");
        long own = buildCollection(other, "Mine " + UUID.randomUUID(), "etna.txt", ETNA);
        // The colleague lacks the SHARE_COLLECTIONS role, so sharing even their own collection is
        // refused.
        assertThat(json(other, "/rag/document/collections/" + own + "/share/batch",
                "{\"userIds\":[" + owner.getId() + "],\"teamIds\":[],\"permission\":\"READ_ONLY\"}").body())
                .contains("You are not allowed to share this collection.");
    }

    @Test
    void notificationStreamIdentifiesTheUserClosesAndCapsConnections() throws Exception {
        User user = createUser("sse", UserRole.Role.USER);
        Browser browser = signedIn(user);
        // An InputStream body returns as soon as the headers arrive, leaving the stream open for
        // reading the first event and the token.
        HttpResponse<java.io.InputStream> stream = browser.client.send(HttpRequest.newBuilder(
                url("/api/v1/notifications/stream")).build(), HttpResponse.BodyHandlers.ofInputStream());
        assertThat(stream.statusCode()).isEqualTo(200);
        String token = stream.headers().firstValue("X-Connection-Token").orElseThrow();
        // readNBytes(200) blocks until 200 bytes arrive or the stream ends.
        String first = new String(stream.body().readNBytes(200), StandardCharsets.UTF_8);
        assertThat(first).contains("event:connected", "\"userId\":" + user.getId());
        // Closing by the connection token answers 204. The client's side of the stream is closed
        // afterwards.
        assertThat(browser.client.send(HttpRequest.newBuilder(url("/api/v1/notifications/stream/" + token + "/close"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode())
                .isEqualTo(204);
        stream.body().close();

        User other = createUser("sse-cap", UserRole.Role.USER);
        // The cap is five connections per user: five grants succeed, the sixth is refused, and
        // releasing one frees a slot again.
        for (int i = 0; i < 5; i++) {
            assertThat(sseService.canCreateSseConnection(other)).isTrue();
        }
        assertThat(sseService.canCreateSseConnection(other)).isFalse();
        sseService.releaseConnection(other.getId());
        assertThat(sseService.canCreateSseConnection(other)).isTrue();
    }

    /** Uploads the files (name, text pairs) in two-part chunks into a new collection and waits until it is indexed. */
    private long buildCollection(Browser browser, String name, String... files) throws Exception {
        StringBuilder list = new StringBuilder();
        // files alternates name and text, so it must hold an even number of entries, or files[i +
        // 1] throws.
        for (int i = 0; i < files.length; i += 2) {
            // fileSize counts characters, which equals bytes only for ASCII text such as BEES and
            // ETNA. totalChunks is fixed at 2 to match the two chunk calls below.
            list.append(i == 0 ? "" : ",").append("{\"fileName\":\"").append(files[i]).append("\",\"fileSize\":")
                    .append(files[i + 1].length()).append(",\"totalChunks\":2,\"hash\":\"").append(sha256(files[i + 1]))
                    .append("\",\"fileSourceEnum\":\"LOCAL\"}");
        }
        String created = json(browser, "/rag/document/initialize", "{\"name\":\"" + name + "\",\"files\":[" + list + "]}").body();
        // The collection id is taken from the first "id": number in the response.
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(created);
        assertThat(m.find()).as(created).isTrue();
        long id = Long.parseLong(m.group(1));
        for (int i = 0; i < files.length; i += 2) {
            String text = files[i + 1];
            // Integer halving splits odd lengths unevenly, for example 9 characters into 4 and 5.
            int half = text.length() / 2;
            chunk(browser, files[i], sha256(text), 0, text.substring(0, half));
            chunk(browser, files[i], sha256(text), 1, text.substring(half));
        }
        // Polls at most 60 times with 500 ms pauses, about 30 seconds. (?s) lets the pattern match
        // across line breaks, and "status":"COMPLETED" must be followed directly by the isOwner
        // field.
        for (int i = 0; i < 60 && !browser.get("/rag/document/status/" + id).body().matches("(?s).*\"status\":\"COMPLETED\",\"isOwner.*"); i++) {
            Thread.sleep(500);
        }
        assertThat(browser.get("/rag/document/status/" + id).body()).contains("\"status\":\"COMPLETED\",\"isOwner");
        return id;
    }

    @Test
    void statusOfACollectionInProgressWithNothingProcessingIsAnswered() throws Exception {
        User user = createUser("ragwait", UserRole.Role.USER);
        // Saves an IN_PROGRESS collection with no files straight through the store, so no indexing
        // is running for it.
        collectionStore.save(DocumentRagCollection.builder().name("Waiting " + UUID.randomUUID()).user(user).account(user.getAccount())
                .creationDate(LocalDateTime.now()).lastUpdateDate(LocalDateTime.now()).status(DocumentRagCollectionStatus.IN_PROGRESS)
                .visibility(CollectionVisibility.PRIVATE).build());
        // The status path without an id must still answer 200, with an empty files list.
        HttpResponse<String> status = signedIn(user).get("/rag/document/status");
        assertThat(status.statusCode()).isEqualTo(200);
        assertThat(status.body()).contains("\"files\":[]");
    }

    private void chunk(Browser browser, String fileName, String hash, int index, String content) throws Exception {
        String boundary = "----" + UUID.randomUUID();
        StringBuilder body = new StringBuilder();
        // The file part comes first, and the hash, name and chunk index follow as plain fields.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content).append("\r\n");
        for (String[] field : new String[][] {{"fileHash", hash}, {"fileName", fileName}, {"chunkIndex", String.valueOf(index)}}) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0])
                    .append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        HttpResponse<String> response = browser.client.send(withCsrf(browser, "/rag/document/upload/chunk")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // The exact body is required, so any other reply fails the build immediately.
        assertThat(response.body()).isEqualTo("Chunk uploaded with success");
    }

    private Browser signedIn(User user) throws Exception {
        Browser browser = new Browser() { };
        browser.signIn(user);
        // The token is read from the csrfValue field of the session JSON.
        Matcher csrf = Pattern.compile("\"csrfValue\":\"([^\"]+)\"").matcher(browser.get("/add-in/session").body());
        assertThat(csrf.find()).isTrue();
        browser.csrf = csrf.group(1);
        return browser;
    }

    private HttpResponse<String> json(Browser browser, String path, String body) throws Exception {
        return send(browser, "POST", path, body);
    }

    private HttpResponse<String> send(Browser browser, String method, String path, String body) throws Exception {
        // Every call from json or send carries a JSON content type, and the method is passed
        // through, so PUT and DELETE also carry a body.
        return browser.client.send(withCsrf(browser, path).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder withCsrf(Browser browser, String path) {
        return HttpRequest.newBuilder(url(path)).header("Cookie", "XSRF-TOKEN=" + browser.csrf)
                .header("X-XSRF-TOKEN", browser.csrf);
    }

    private static String cookie(Browser browser, String name) {
        // Casts the client's cookie handler to CookieManager. reduce keeps the last cookie with
        // the name, and null is returned when none is found.
        return ((java.net.CookieManager) browser.client.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).reduce((a, b) -> b).orElse(null);
    }

    /** The text streamed for one option (0 = a chat or RAG answer, 1-3 = the rewrites), joined from its pieces. */
    private static String option(String streamed, int option) {
        // Matches each streamed piece that has done false, retry false and the given option. The
        // captured text may contain backslash escapes.
        Matcher m = Pattern.compile("\\{\"response\":\"((?:[^\"\\\\]|\\\\.)*)\",\"done\":false,\"retry\":false,\"option\":" + option + "}")
                .matcher(streamed);
        StringBuilder text = new StringBuilder();
        while (m.find()) {
            // Only \" and \\ are unescaped. Other escapes such as \n stay as they appear in the
            // stream.
            text.append(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return text.toString();
    }

    private static String sha256(String text) throws Exception {
        // Hex output is lowercase, matching the hashes sent at upload and used as documentIds.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
