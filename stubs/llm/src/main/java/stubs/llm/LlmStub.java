/*
 * STAND-IN for the Ollama-style LLM server that the web app (001_com) reaches through OllamaConfiguration
 * (calvitra.llm.endpoint = http://localhost:8092/api). It is not a language model: Answers builds each reply
 * from the prompt by plain rules. Wire format as the app reads it:
 *   POST /api/generate {model, stream, prompt, system, options} -> {"response": ..., "done": ...}
 *   POST /api/chat     {model, stream, messages, options}       -> {"message": {"role","content"}, "done": ...}
 *   with "stream": true the reply is JSON lines (application/x-ndjson), the last one carrying "done": true;
 *   POST /api/generate {"model"} (no prompt) loads the model, as the AI settings test with a key sends it;
 *   POST /  with a chat body, as the AI settings test without a key sends it, gets one chat reply.
 * Start: java -jar llm-1.0-SNAPSHOT.jar [port]   (default port 8092, or -Dport=...)
 */
package stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LlmStub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern TOKEN = Pattern.compile("\\s*\\S+\\s*");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8092);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/generate", exchange -> handle(exchange, false));
        server.createContext("/api/chat", exchange -> handle(exchange, true));
        server.createContext("/", exchange -> handle(exchange, true));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("LLM stand-in listening on port " + port);
    }

    private static void handle(HttpExchange exchange, boolean chat) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean bare = exchange.getHttpContext().getPath().equals("/");
            if (bare && !path.equals("/")) {
                send(exchange, 404, error("404 page not found"));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("method not allowed"));
                return;
            }
            JsonNode request;
            try {
                request = JSON.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                send(exchange, 400, error("invalid JSON body: " + e.getMessage()));
                return;
            }
            String model = request.path("model").asText("");
            if (model.isEmpty()) {
                send(exchange, 400, error("model is required"));
                return;
            }
            // Ollama streams unless told otherwise; the bare path is not Ollama API and answers in one piece.
            boolean stream = !bare && request.path("stream").asBoolean(true);
            String system;
            String user;
            if (chat) {
                StringBuilder systemText = new StringBuilder();
                String lastUser = "";
                for (JsonNode message : request.path("messages")) {
                    String role = message.path("role").asText();
                    if (role.equals("system")) systemText.append(message.path("content").asText()).append('\n');
                    if (role.equals("user")) lastUser = message.path("content").asText();
                }
                system = systemText.toString();
                user = lastUser;
            } else {
                system = request.path("system").asText("");
                user = request.path("prompt").asText("");
                if (!request.hasNonNull("prompt")) {
                    ObjectNode loaded = piece(model, false, "", true);
                    loaded.put("done_reason", "load");
                    send(exchange, 200, loaded);
                    return;
                }
            }
            String answer = Answers.answer(system, user);
            if (!stream) {
                send(exchange, 200, piece(model, chat, answer, true));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (String token : tokens(answer)) {
                out.write((JSON.writeValueAsString(piece(model, chat, token, false)) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write((JSON.writeValueAsString(piece(model, chat, "", true)) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** One reply object: the text sits in "response" for generate and in message.content for chat. */
    private static ObjectNode piece(String model, boolean chat, String text, boolean done) {
        ObjectNode node = JSON.createObjectNode();
        node.put("model", model);
        node.put("created_at", Instant.now().toString());
        if (chat) {
            node.putObject("message").put("role", "assistant").put("content", text);
        } else {
            node.put("response", text);
        }
        node.put("done", done);
        if (done) node.put("done_reason", "stop");
        return node;
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) tokens.add(matcher.group());
        return tokens;
    }

    private static ObjectNode error(String message) {
        return JSON.createObjectNode().put("error", message);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
