/*
 * STAND-IN for the outside text-analysis HTTP API that the readability web app (001_com) hands every document,
 * text and web page to (settings vtapi.docs_endpoint, text_endpoint, url_endpoint, api_key;
 * client side: HttpUtils, HttpComponent, ApiService, ReadabilityAPI, WordAddInService, ScanInterceptorService).
 * It is not the real service: it works the answer out itself, in plain form (Analyzer), from the paragraphs
 * DocText takes out of the upload or the fetched page. Port 8091 (server.port); every call needs the apiKey
 * header when textapi.api-key is set.
 *
 *   POST {docs}            multipart file, whiteList, longSentenceWordCount, veryLongSentenceWordCount,
 *                          watchwords[, isTextScan]      -> [{"docId":n,...}]
 *   POST {text}            the same with a text field in place of the file -> [{"docId":n,...}]
 *   GET  {docs|text}/n     503 while running, then 200 AnalysisResult JSON, 415/500 {"errorMessage":...}
 *   GET  {docs|text}/n/status                          -> {"status":"Running"|"Complete"|"Error"}
 *   POST {url}             {"title","webUrls":[{"url"}],"scanSettings":{...}} -> {"id":n,"webUrls":[{"id":m,...}]}
 *   GET  {url}/n           503 while running, then 200 scan summary, 415/500 {"scan":{"webUrls":[{"analysis":
 *                          {"errorMessage":...}}]}}
 *   GET  {url}/n/webUrls/m  AnalysisResult JSON of the page
 *   GET  /info             {"version":...}  (WordAddInService turns .../v1/documents into .../info)
 * with {docs}=/v1/documents, {text}=/v1/text, {url}=/v1/urls.
 * Results are kept in memory only.
 */
package stubs.textapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Each submit endpoint first checks the apiKey header through keyAccepted, then builds
 * Analyzer.Settings from the sentence cut-offs, the ignore terms and the watch-word entries. It
 * passes the parse-and-analyse work to start, which runs that work on a two-thread pool and stores
 * a Job under a fresh id taken from a shared counter. A URL job takes a second number from the
 * same counter as its page id. Poll endpoints look the Job up in the concurrent map and answer 404
 * when the id is unknown and 503 while the future is unfinished. Once it finishes they return the
 * result map, or an errorMessage with status 415 when the cause is DocText.UnreadableException and
 * 500 for any other cause. URL jobs are answered in the summary shape from urlScan, which nests
 * the summary under "scan" when the job failed.
 */
@SpringBootApplication
@RestController
public class TextApiStub {

    private static final Logger LOGGER = LoggerFactory.getLogger(TextApiStub.class);
    private static final Pattern URL_WATCHWORD_FIELD = Pattern.compile("\"(\\w+)\":\\+?\"(.*?)\"(?=,\"\\w+\":|$)");

    /** One submitted scan; a URL scan also has the id of its single web page. */
    private record Job(CompletableFuture<Map<String, Object>> result, String title, String url, long urlId) {
    }

    private final ObjectMapper json = new ObjectMapper();
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Job> jobs = new ConcurrentHashMap<>();

    @Value("${textapi.api-key:}")
    private String apiKey;

    @Value("${textapi.version:1.0-SNAPSHOT}")
    private String version;

    public static void main(String[] args) {
        SpringApplication.run(TextApiStub.class, args);
    }

    @PostMapping(value = "/v1/documents", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<Object> submitDocument(@RequestHeader(value = "apiKey", required = false) String key,
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "whiteList", defaultValue = "[]") String whiteList,
            @RequestParam(value = "longSentenceWordCount", defaultValue = "20") int longCut,
            @RequestParam(value = "veryLongSentenceWordCount", defaultValue = "30") int veryLongCut,
            @RequestParam(value = "watchwords", defaultValue = "[]") String watchwords) throws java.io.IOException {
        if (!keyAccepted(key)) {
            return error(HttpStatus.UNAUTHORIZED, "Invalid apiKey");
        }
        byte[] content = file.getBytes();
        String name = file.getOriginalFilename();
        Analyzer.Settings settings = settings(longCut, veryLongCut, json.readTree(whiteList), json.readTree(watchwords));
        long id = start(() -> Analyzer.analyse(DocText.paragraphs(content, name), null, name, settings), name, null);
        return ResponseEntity.ok(List.of(Map.of("docId", id, "fileName", String.valueOf(name), "status", "Queued")));
    }

    @PostMapping("/v1/text")
    public ResponseEntity<Object> submitText(@RequestHeader(value = "apiKey", required = false) String key,
            @RequestParam("text") String text,
            @RequestParam(value = "whiteList", defaultValue = "[]") String whiteList,
            @RequestParam(value = "longSentenceWordCount", defaultValue = "20") int longCut,
            @RequestParam(value = "veryLongSentenceWordCount", defaultValue = "30") int veryLongCut,
            @RequestParam(value = "watchwords", defaultValue = "[]") String watchwords) {
        if (!keyAccepted(key)) {
            return error(HttpStatus.UNAUTHORIZED, "Invalid apiKey");
        }
        Analyzer.Settings settings = settings(longCut, veryLongCut, json.readTree(whiteList), json.readTree(watchwords));
        long id = start(() -> Analyzer.analyse(DocText.lines(text), null, null, settings), null, null);
        return ResponseEntity.ok(List.of(Map.of("docId", id, "status", "Queued")));
    }

    @GetMapping({"/v1/documents/{id}", "/v1/text/{id}"})
    public ResponseEntity<Object> documentResult(@RequestHeader(value = "apiKey", required = false) String key,
            @PathVariable long id) {
        if (!keyAccepted(key)) {
            return error(HttpStatus.UNAUTHORIZED, "Invalid apiKey");
        }
        Job job = jobs.get(id);
        if (job == null) {
            return error(HttpStatus.NOT_FOUND, "No scan with id " + id);
        }
        if (!ready(job)) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of("id", id, "status", "Running"));
        }
        try {
            return ResponseEntity.ok(job.result().join());
        } catch (CompletionException e) {
            return error(failureStatus(e), e.getCause().getMessage());
        }
    }

    @GetMapping({"/v1/documents/{id}/status", "/v1/text/{id}/status"})
    public ResponseEntity<Object> documentStatus(@RequestHeader(value = "apiKey", required = false) String key,
            @PathVariable long id) {
        if (!keyAccepted(key)) {
            return error(HttpStatus.UNAUTHORIZED, "Invalid apiKey");
        }
        Job job = jobs.get(id);
        if (job == null) {
            return error(HttpStatus.NOT_FOUND, "No scan with id " + id);
        }
        return ResponseEntity.ok(Map.of("id", id, "status", status(job)));
    }

    @PostMapping(value = "/v1/urls", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> submitUrl(@RequestHeader(value = "apiKey", required = false) String key,
            @RequestBody String body) {
        if (!keyAccepted(key)) {
            return error(HttpStatus.UNAUTHORIZED, "Invalid apiKey");
        }
        JsonNode request = json.readTree(body);
        String url = request.path("webUrls").path(0).path("url").asString("").trim();
        if (url.isEmpty()) {
            return error(HttpStatus.BAD_REQUEST, "webUrls[0].url is missing");
        }
        String title = request.path("title").asString("");
        JsonNode scanSettings = request.path("scanSettings");
        JsonNode watchwords = scanSettings.path("watchwords");
        Analyzer.Settings settings = settings(scanSettings.path("longSentenceWordCount").asInt(20),
                scanSettings.path("veryLongSentenceWordCount").asInt(30), scanSettings.path("readabilityWhiteList"),
                watchwords.isString() ? json.readTree(watchwords.asString()) : watchwords);
        long id = start(() -> {
            org.jsoup.nodes.Document page;
            try {
                page = Jsoup.connect(url).userAgent("Mozilla/5.0 (text-analysis stand-in)").timeout(30000).get();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("The page at " + url + " could not be fetched: " + e.getMessage(), e);
            }
            List<Analyzer.Para> paras = DocText.html(page);
            if (paras.isEmpty()) {
                throw new DocText.UnreadableException("The page at " + url + " holds no text to analyse.");
            }
            return Analyzer.analyse(paras, url, page.title().isBlank() ? title : page.title().trim(), settings);
        }, title, url);
        return ResponseEntity.ok(urlScan(id, jobs.get(id), "Queued", null));
    }

    @GetMapping("/v1/urls/{id}")
    public ResponseEntity<Object> urlResult(@RequestHeader(value = "apiKey", required = false) String key,
            @PathVariable long id) {
        return urlAnswer(key, id, null);
    }

    @GetMapping("/v1/urls/{id}/webUrls/{urlId}")
    public ResponseEntity<Object> urlPageResult(@RequestHeader(value = "apiKey", required = false) String key,
            @PathVariable long id, @PathVariable long urlId) {
        return urlAnswer(key, id, urlId);
    }

    @GetMapping("/info")
    public Map<String, Object> info() {
        return Map.of("version", version, "name", "text-analysis stand-in");
    }

    /** The poll of a URL scan (page == null) or the fetch of its page result. */
    private ResponseEntity<Object> urlAnswer(String key, long id, Long page) {
        if (!keyAccepted(key)) {
            return error(HttpStatus.UNAUTHORIZED, "Invalid apiKey");
        }
        Job job = jobs.get(id);
        if (job == null || job.url() == null || page != null && page != job.urlId()) {
            return error(HttpStatus.NOT_FOUND, "No URL scan " + id + (page == null ? "" : " with web URL " + page));
        }
        if (!ready(job)) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(urlScan(id, job, "Running", null));
        }
        try {
            Map<String, Object> result = job.result().join();
            return ResponseEntity.ok(page == null ? urlScan(id, job, "Complete", null) : result);
        } catch (CompletionException e) {
            String message = e.getCause().getMessage();
            Map<String, Object> answer = urlScan(id, job, "Error", message);
            answer.put("errorMessage", message);
            return ResponseEntity.status(failureStatus(e)).body(answer);
        }
    }

    private Map<String, Object> urlScan(long id, Job job, String status, String errorMessage) {
        Map<String, Object> webUrl = new LinkedHashMap<>();
        webUrl.put("id", job.urlId());
        webUrl.put("url", job.url());
        webUrl.put("status", status);
        if (errorMessage != null) {
            webUrl.put("analysis", Map.of("errorMessage", errorMessage));
        }
        Map<String, Object> scan = new LinkedHashMap<>();
        scan.put("id", id);
        scan.put("title", job.title());
        scan.put("status", status);
        scan.put("webUrls", List.of(webUrl));
        if (errorMessage == null) {
            return scan;
        }
        Map<String, Object> wrapped = new LinkedHashMap<>();
        wrapped.put("scan", scan);
        return wrapped;
    }

    private long start(Supplier<Map<String, Object>> work, String title, String url) {
        long id = ids.incrementAndGet();
        CompletableFuture<Map<String, Object>> result = CompletableFuture.supplyAsync(work, workers);
        result.whenComplete((r, e) -> {
            if (e != null) {
                LOGGER.warn("Scan {} failed", id, e.getCause() == null ? e : e.getCause());
            }
        });
        jobs.put(id, new Job(result, title, url, url == null ? 0 : ids.incrementAndGet()));
        LOGGER.info("Scan {} queued ({})", id, url != null ? url : title);
        return id;
    }

    private static boolean ready(Job job) {
        return job.result().isDone();
    }

    private static String status(Job job) {
        if (!ready(job)) {
            return "Running";
        }
        return job.result().isCompletedExceptionally() ? "Error" : "Complete";
    }

    private static HttpStatus failureStatus(CompletionException e) {
        return e.getCause() instanceof DocText.UnreadableException ? HttpStatus.UNSUPPORTED_MEDIA_TYPE
                : HttpStatus.INTERNAL_SERVER_ERROR;
    }

    private boolean keyAccepted(String key) {
        return apiKey == null || apiKey.isEmpty() || apiKey.equals(key);
    }

    private static ResponseEntity<Object> error(HttpStatus status, String message) {
        return ResponseEntity.status(status).body(Map.of("errorMessage", String.valueOf(message)));
    }

    /**
     * Cut-offs, ignore list (JSON array of terms) and watch words ({"entries":[...]}, each entry an object, or
     * for URL scans a string of "key":"value" pairs).
     */
    private static Analyzer.Settings settings(int longCut, int veryLongCut, JsonNode whiteList, JsonNode watchwords) {
        List<String> terms = new ArrayList<>();
        for (JsonNode term : whiteList) {
            if (!term.asString("").isBlank()) {
                terms.add(term.asString().trim());
            }
        }
        List<Analyzer.WatchEntry> entries = new ArrayList<>();
        for (JsonNode e : watchwords.path("entries")) {
            Map<String, String> fields = new LinkedHashMap<>();
            List<String> suggestions = new ArrayList<>();
            if (e.isString()) {
                Matcher m = URL_WATCHWORD_FIELD.matcher(e.asString());
                while (m.find()) {
                    fields.put(m.group(1), m.group(2));
                }
            } else {
                e.properties().forEach(p -> fields.put(p.getKey(), p.getValue().isNull() ? null : p.getValue().asString("")));
                e.path("suggestions").forEach(s -> suggestions.add(s.asString("")));
            }
            String pattern = fields.get("pattern");
            if (pattern != null && !pattern.isBlank() && !pattern.equals("null")) {
                entries.add(new Analyzer.WatchEntry(fields.get("group"), pattern, suggestions.isEmpty() ? null : suggestions,
                        fields.get("description"), Boolean.parseBoolean(fields.get("caseSensitive")), fields.get("language")));
            }
        }
        return new Analyzer.Settings(longCut, veryLongCut, terms, entries);
    }
}
