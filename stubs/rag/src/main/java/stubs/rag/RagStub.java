/*
 * STAND-IN for the retrieval (RAG) service that the web app (001_com) calls through DocumentRagApiService and
 * AiSettingsService (calvitra.rag.endpoint or the account's ragEndpoint, header x-api-key = calvitra.rag.api-key).
 * It keeps everything in memory: each indexed document's text is cut into chunks, and a similarity search scores
 * chunks by the share of query words they contain (no embeddings). Calls, as the app makes them:
 *   POST /index            multipart "document" (file) + "metadata" (JSON id, uploadedBy, sourceType) -> true|false
 *   GET  /indexed?id=      -> true|false                  POST /indexed/list ["id",...] -> the ids indexed
 *   GET  /index/status?id= -> {"id","status","errorMessage"} (COMPLETED, FAILED; 404 when unknown)
 *   GET  /similaritySearch?prompt=&limit=&documentIds=a,b -> [{"id","text","metadata":{...},"score"}]
 *   GET  /actuator/health  -> {"status":"UP"}
 * Every call needs the x-api-key header to equal the configured key, else 401.
 * Start: java -Drag.api-key=KEY -jar rag-1.0-SNAPSHOT.jar [port]  (default port 8093; key also from env
 * RAG_API_KEY; without either the key is local-rag-key, the value in 001_com's application.properties).
 */
package stubs.rag;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Answers every path from one handler that checks x-api-key first, then dispatches on method plus
 * path; all documents live in one static map that index fills and isIndexed, status and search
 * read. Once both parts and a metadata id are present, indexing answers true even when extraction
 * throws or yields no chunks, storing the document as FAILED with a message, and search skips
 * every document that is not COMPLETED. Any IOException or RuntimeException in a handler becomes a
 * 400 carrying the exception message.
 */
public class RagStub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*");
    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "the", "and", "or", "but", "of", "to", "in", "on", "at", "for", "with", "by", "from", "as",
            "is", "are", "was", "were", "be", "been", "it", "its", "this", "that", "these", "those", "what", "which",
            "who", "how", "do", "does", "did", "can", "will", "would", "there", "if", "not", "no", "so", "than");
    private static final int CHUNK_CHARS = 800;

    /** Indexed documents by the id the app sends (the document's content hash). */
    private static final Map<String, Document> DOCUMENTS = new ConcurrentHashMap<>();
    private static String apiKey;

    record Document(String id, String filename, String uploadedBy, String sourceType, String status,
                    String errorMessage, List<String> chunks) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8093);
        apiKey = System.getProperty("rag.api-key", System.getenv().getOrDefault("RAG_API_KEY", "local-rag-key"));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", RagStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("RAG stand-in listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                send(exchange, 401, JSON.createObjectNode().put("error", "Unauthorized"));
                return;
            }
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (route) {
                case "GET /actuator/health" -> send(exchange, 200, JSON.createObjectNode().put("status", "UP"));
                case "POST /index" -> index(exchange);
                case "GET /indexed" -> send(exchange, 200, JSON.valueToTree(isIndexed(query.get("id"))));
                case "POST /indexed/list" -> {
                    List<String> ids = JSON.readValue(exchange.getRequestBody(), new TypeReference<List<String>>() { });
                    send(exchange, 200, JSON.valueToTree(ids.stream().filter(RagStub::isIndexed).toList()));
                }
                case "GET /index/status" -> status(exchange, query.getOrDefault("id", "").trim());
                case "GET /similaritySearch" -> search(exchange, query);
                default -> send(exchange, 404, JSON.createObjectNode().put("error", "Not Found: " + route));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            try {
                send(exchange, 400, JSON.createObjectNode().put("error", String.valueOf(e.getMessage())));
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        }
    }

    private static boolean isIndexed(String id) {
        Document document = id == null ? null : DOCUMENTS.get(id.trim());
        return document != null && document.status().equals("COMPLETED");
    }

    private static void index(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        Part document = parts.get("document");
        Part metadataPart = parts.get("metadata");
        if (document == null || metadataPart == null) {
            send(exchange, 400, JSON.valueToTree(false));
            return;
        }
        JsonNode metadata = JSON.readTree(metadataPart.content());
        String id = metadata.path("id").asText("").trim();
        if (id.isEmpty()) {
            send(exchange, 400, JSON.valueToTree(false));
            return;
        }
        String status = "COMPLETED";
        String error = null;
        List<String> chunks = List.of();
        try {
            String text = TextExtractor.extract(document.filename(), document.content());
            chunks = chunk(text);
            if (chunks.isEmpty()) {
                status = "FAILED";
                error = "No text found in " + document.filename();
            }
        } catch (IOException | RuntimeException e) {
            status = "FAILED";
            error = "Could not read " + document.filename() + ": " + e.getMessage();
        }
        DOCUMENTS.put(id, new Document(id, document.filename(), metadata.path("uploadedBy").asText(null),
                metadata.path("sourceType").asText(null), status, error, chunks));
        System.out.println("indexed " + id + " (" + document.filename() + "): " + status + ", " + chunks.size() + " chunks");
        send(exchange, 200, JSON.valueToTree(true));
    }

    private static void status(HttpExchange exchange, String id) throws IOException {
        Document document = DOCUMENTS.get(id);
        ObjectNode body = JSON.createObjectNode().put("id", id);
        if (document == null) {
            send(exchange, 404, body.put("status", "NOT_FOUND").put("errorMessage", "No document with id " + id));
            return;
        }
        send(exchange, 200, body.put("status", document.status()).put("errorMessage", document.errorMessage()));
    }

    /** Scores each chunk by the share of the prompt's words it holds; the best `limit` chunks with a score above 0. */
    private static void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        Set<String> promptWords = words(query.getOrDefault("prompt", ""));
        int limit = Integer.parseInt(query.getOrDefault("limit", "5").trim());
        Set<String> ids = Arrays.stream(query.getOrDefault("documentIds", "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        List<ObjectNode> hits = new ArrayList<>();
        for (Document document : DOCUMENTS.values()) {
            if (!document.status().equals("COMPLETED") || (!ids.isEmpty() && !ids.contains(document.id()))) continue;
            for (int i = 0; i < document.chunks().size(); i++) {
                String text = document.chunks().get(i);
                Set<String> shared = new HashSet<>(words(text));
                shared.retainAll(promptWords);
                if (shared.isEmpty()) continue;
                double score = (double) shared.size() / promptWords.size();
                ObjectNode hit = JSON.createObjectNode();
                hit.put("id", document.id() + "-" + i);
                hit.put("text", text);
                ObjectNode metadata = hit.putObject("metadata");
                metadata.put("id", document.id());
                metadata.put("filename", document.filename());
                metadata.put("uploadedBy", document.uploadedBy());
                metadata.put("sourceType", document.sourceType());
                metadata.put("chunkIndex", i);
                metadata.put("score", score);
                hit.put("score", score);
                hits.add(hit);
            }
        }
        hits.sort(Comparator.comparingDouble((ObjectNode hit) -> -hit.get("score").asDouble())
                .thenComparing(hit -> hit.get("id").asText()));
        ArrayNode result = JSON.createArrayNode();
        hits.stream().limit(limit).forEach(result::add);
        send(exchange, 200, result);
    }

    /** Cuts text into chunks of about CHUNK_CHARS characters at sentence ends. */
    static List<String> chunk(String text) {
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String sentence : text.replaceAll("\\s+", " ").trim().split("(?<=[.!?])\\s+")) {
            if (sentence.isBlank()) continue;
            if (current.length() > 0 && current.length() + sentence.length() > CHUNK_CHARS) {
                chunks.add(current.toString());
                current.setLength(0);
            }
            if (current.length() > 0) current.append(' ');
            current.append(sentence);
        }
        if (current.length() > 0) chunks.add(current.toString());
        return chunks;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        Matcher word = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (word.find()) {
            if (!STOP_WORDS.contains(word.group())) words.add(word.group());
        }
        return words;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new LinkedHashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    record Part(String filename, byte[] content) {
    }
}
