/*
 * STAND-IN for the Intercom HTTP API, answering the calls intercom-java 2.8.2 and the web app's
 * IntercomApiWrapper make, in the JSON intercom-java parses, and recording every call in memory:
 *   POST   /users                    create or update a user (by id, user_id, else email); linked companies too
 *   GET    /users?user_id=|email=    find a user; GET /users/{id} by Intercom id; DELETE /users/{id}
 *   POST   /companies                create or update a company (by id, else company_id)
 *   GET    /companies?company_id=|name=   find a company; GET /companies/{id} by Intercom id; DELETE /companies/{id}
 *   POST   /events                   202, no body
 *   GET    /recorded                 every call received so far: method, path, query, body (not itself recorded)
 * An unknown user or company answers 404 with Intercom's error list, which intercom-java turns into NotFoundException.
 * intercom-java appends "/" + path to its base address, so the client's base is http://localhost:8097 (no final
 * slash: "//users" would not reach this server).
 */
package stubs.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IntercomStandIn {
    private final int port;
    private final List<Map<String, Object>> received = new ArrayList<>();
    private final Map<String, ObjectNode> users = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> companies = new ConcurrentHashMap<>();
    /** Intercom user id -> Intercom ids of the companies the user belongs to. */
    private final Map<String, Set<String>> memberships = new ConcurrentHashMap<>();

    public IntercomStandIn(int port) {
        this.port = port;
    }

    public HttpServer start() throws IOException {
        HttpServer server = Http.server(port);
        Http.route(server, "/", this::dispatch);
        server.start();
        return server;
    }

    /** The calls received so far, oldest first. */
    public synchronized List<Map<String, Object>> recorded() {
        return new ArrayList<>(received);
    }

    private interface Call {
        void handle(HttpExchange exchange, String body) throws Exception;
    }

    private void dispatch(HttpExchange exchange) throws Exception {
        String[] path = path(exchange);
        String resource = path.length > 1 ? path[1] : "";
        if (resource.equals("recorded")) {
            Http.json(exchange, 200, recorded());
            return;
        }
        Call call = switch (resource) {
            case "users" -> this::users;
            case "companies" -> this::companies;
            case "events" -> (e, body) -> Http.send(e, 202, "application/json", "");
            default -> null;
        };
        if (call == null) {
            notFound(exchange, "Resource Not Found");
            return;
        }
        String body = Http.body(exchange);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("method", exchange.getRequestMethod());
        entry.put("path", String.join("/", path));
        entry.put("query", exchange.getRequestURI().getQuery());
        entry.put("body", body.isEmpty() ? null : Http.JSON.readTree(body));
        synchronized (this) {
            received.add(entry);
        }
        call.handle(exchange, body);
    }

    private synchronized void users(HttpExchange exchange, String body) throws IOException {
        String id = idInPath(exchange);
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            JsonNode posted = Http.JSON.readTree(body);
            ObjectNode user = posted.hasNonNull("id") ? users.get(posted.get("id").asText()) : null;
            if (user == null) {
                user = find(users.values(), "user_id", text(posted, "user_id"));
            }
            if (user == null) {
                user = find(users.values(), "email", text(posted, "email"));
            }
            if (user == null) {
                user = Http.JSON.createObjectNode().put("type", "user").put("id", newId())
                        .put("created_at", now());
                user.putObject("custom_attributes");
                users.put(user.get("id").asText(), user);
            }
            Set<String> linked = memberships.computeIfAbsent(user.get("id").asText(), k -> new LinkedHashSet<>());
            for (JsonNode company : posted.path("companies")) {
                ObjectNode stored = upsertCompany(company);
                if (company.path("remove").asBoolean(false)) {
                    linked.remove(stored.get("id").asText());
                } else {
                    linked.add(stored.get("id").asText());
                }
            }
            merge(user, (ObjectNode) posted, "companies");
            Http.json(exchange, 200, userView(user));
            return;
        }
        ObjectNode user = id != null ? users.get(id) : byQuery(users.values(), Http.query(exchange), "user_id", "email");
        if (user == null) {
            notFound(exchange, "User Not Found");
            return;
        }
        if ("DELETE".equals(method)) {
            users.remove(user.get("id").asText());
            memberships.remove(user.get("id").asText());
        }
        Http.json(exchange, 200, userView(user));
    }

    private synchronized void companies(HttpExchange exchange, String body) throws IOException {
        String id = idInPath(exchange);
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            Http.json(exchange, 200, upsertCompany(Http.JSON.readTree(body)));
            return;
        }
        ObjectNode company = id != null ? companies.get(id) : byQuery(companies.values(), Http.query(exchange), "company_id", "name");
        if (company == null) {
            notFound(exchange, "Company Not Found");
            return;
        }
        if ("DELETE".equals(method)) {
            String companyId = company.get("id").asText();
            companies.remove(companyId);
            memberships.values().forEach(linked -> linked.remove(companyId));
        }
        Http.json(exchange, 200, company);
    }

    /** Creates or updates the company with the posted company_id; a plan given as text becomes a plan object. */
    private ObjectNode upsertCompany(JsonNode posted) {
        ObjectNode company = posted.hasNonNull("id") ? companies.get(posted.get("id").asText()) : null;
        if (company == null) {
            company = find(companies.values(), "company_id", text(posted, "company_id"));
        }
        if (company == null) {
            company = Http.JSON.createObjectNode().put("type", "company").put("id", newId()).put("created_at", now());
            company.putObject("custom_attributes");
            companies.put(company.get("id").asText(), company);
        }
        merge(company, (ObjectNode) posted, "remove");
        if (company.get("plan") != null && company.get("plan").isTextual()) {
            company.putObject("plan").put("type", "plan").put("id", posted.get("plan").asText()).put("name", posted.get("plan").asText());
        }
        company.put("updated_at", now());
        return company;
    }

    /** Copies the posted fields over the stored ones; custom attributes are merged one by one. */
    private static void merge(ObjectNode stored, ObjectNode posted, String skipped) {
        posted.fields().forEachRemaining(field -> {
            if (field.getKey().equals(skipped) || field.getKey().equals("id") || field.getValue().isNull()) {
                return;
            }
            if (field.getKey().equals("custom_attributes") && field.getValue().isObject()) {
                ((ObjectNode) stored.get("custom_attributes")).setAll((ObjectNode) field.getValue());
            } else {
                stored.set(field.getKey(), field.getValue());
            }
        });
        stored.put("updated_at", now());
    }

    /** The user as Intercom answers it, with its companies as a company.list. */
    private ObjectNode userView(ObjectNode user) {
        ObjectNode view = user.deepCopy();
        ArrayNode list = view.putObject("companies").put("type", "company.list").putArray("companies");
        for (String companyId : memberships.getOrDefault(user.get("id").asText(), Set.of())) {
            if (companies.containsKey(companyId)) {
                list.add(companies.get(companyId));
            }
        }
        return view;
    }

    private static ObjectNode byQuery(Collection<ObjectNode> items, Map<String, String> query, String key, String otherKey) {
        return query.containsKey(key) ? find(items, key, query.get(key)) : find(items, otherKey, query.get(otherKey));
    }

    private static ObjectNode find(Collection<ObjectNode> items, String field, String value) {
        if (value == null) {
            return null;
        }
        return items.stream().filter(item -> value.equals(text(item, field))).findFirst().orElse(null);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String[] path(HttpExchange exchange) {
        return exchange.getRequestURI().getPath().split("/");
    }

    /** The Intercom id after /users/ or /companies/, or null for the bare collection path. */
    private static String idInPath(HttpExchange exchange) {
        String[] parts = path(exchange);
        return parts.length > 2 ? parts[2] : null;
    }

    private static void notFound(HttpExchange exchange, String message) throws IOException {
        Http.json(exchange, 404, Map.of("type", "error.list", "request_id", newId(),
                "errors", List.of(Map.of("code", "not_found", "message", message))));
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
