/*
 * STAND-IN part: the Graph mail API that OnPremiseEmailReceiverGraph reads, over a folder of .eml files (one file,
 * one message; a file dropped in is a new message). Any user name reads the same folder.
 *   GET    /v1.0/users/{user}/mailFolders/Inbox/messages[?$top=N&$skip=M]   {"value":[{id, subject, receivedDateTime}]},
 *          newest first, 10 a page, @odata.nextLink when more are left
 *   GET    /v1.0/users/{user}/messages/{id}/$value                          the MIME text
 *   DELETE /v1.0/users/{user}/mailFolders/Inbox/messages/{id}               204, the file is deleted
 * A message id is "AAMk" and the base64url of the file name; any other id is malformed (400 ErrorInvalidIdMalformed),
 * a well-formed id of no file is 404 ErrorItemNotFound.
 */
package stubs.graph;

import static stubs.graph.GraphStub.JSON;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

class Mailbox {
    private static final Pattern MESSAGES = Pattern.compile("/v1\\.0/users/[^/]+(/mailFolders/Inbox)?/messages(/([^/]+)(/\\$value)?)?");
    private static final String ID_PREFIX = "AAMk";
    private static final int PAGE = 10;
    private final Path folder;

    Mailbox(Path folder) throws IOException {
        this.folder = folder;
        if (Files.notExists(folder)) {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("welcome.eml"), String.join("\r\n",
                    "From: Sam Writer <sam.writer@example.com>", "To: scan@example.com", "Subject: Please check my text",
                    "Date: Mon, 1 Jun 2026 09:00:00 +0000", "Message-ID: <welcome-1@example.com>", "MIME-Version: 1.0",
                    "Content-Type: text/plain; charset=UTF-8", "",
                    "Hello, please could you check how easy this text is to read?",
                    "We will send it to all of our customers next week, so it needs to be clear and short.", ""));
        }
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        Matcher matcher = MESSAGES.matcher(path);
        if (!matcher.matches()) {
            GraphStub.sendError(exchange, 400, "BadRequest", "Resource not found for the segment '" + path + "'.");
            return;
        }
        if (!GraphStub.authorized(exchange)) {
            return;
        }
        String method = exchange.getRequestMethod();
        String id = matcher.group(3);
        if (id == null && method.equals("GET")) {
            list(exchange, path);
            return;
        }
        Path file = id == null ? null : file(id);
        if (file == null) {
            GraphStub.sendError(exchange, 400, "ErrorInvalidIdMalformed", "Id is malformed.");
        } else if (!Files.isRegularFile(file)) {
            GraphStub.sendError(exchange, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
        } else if (method.equals("DELETE") && matcher.group(4) == null) {
            Files.delete(file);
            GraphStub.send(exchange, 204, new byte[0]);
        } else if (method.equals("GET") && matcher.group(4) != null) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            GraphStub.send(exchange, 200, Files.readAllBytes(file));
        } else {
            GraphStub.sendError(exchange, 405, "ErrorInvalidRequest", "The OData request is not supported.");
        }
    }

    private void list(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = GraphStub.query(exchange);
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : PAGE;
        int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
        List<Path> messages;
        try (Stream<Path> files = Files.list(folder)) {
            messages = files.filter(file -> file.getFileName().toString().endsWith(".eml"))
                    .sorted(Comparator.comparing(Mailbox::received).reversed()).toList();
        }
        ObjectNode body = JSON.createObjectNode();
        ArrayNode value = body.putArray("value");
        for (Path message : messages.stream().skip(skip).limit(top).toList()) {
            value.addObject().put("id", ID_PREFIX + Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(message.getFileName().toString().getBytes(StandardCharsets.UTF_8)))
                    .put("receivedDateTime", received(message)).put("subject", subject(message));
        }
        if (skip + top < messages.size()) {
            body.put("@odata.nextLink", GraphStub.base(exchange) + path + "?$top=" + top + "&$skip=" + (skip + top));
        }
        GraphStub.send(exchange, 200, body);
    }

    /** The .eml file a message id names, or null when the id is malformed. */
    private Path file(String id) {
        try {
            String name = new String(Base64.getUrlDecoder().decode(id.substring(ID_PREFIX.length())), StandardCharsets.UTF_8);
            return id.startsWith(ID_PREFIX) && name.endsWith(".eml") && !name.contains("/") && !name.contains("\\")
                    ? folder.resolve(name) : null;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static String received(Path message) {
        try {
            return Files.getLastModifiedTime(message).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
        } catch (IOException e) {
            return "";
        }
    }

    private static String subject(Path message) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(message, StandardCharsets.ISO_8859_1)) {
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.regionMatches(true, 0, "Subject:", 0, 8)) {
                    return line.substring(8).trim();
                }
            }
        }
        return "";
    }
}
