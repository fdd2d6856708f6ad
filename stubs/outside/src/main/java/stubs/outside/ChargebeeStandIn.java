/*
 * STAND-IN for the Chargebee v2 HTTP API, answering the calls chargebee-java 2.2.9 makes for the web app's
 * CreditCardService and PaymentsController, as for an account that never pays:
 *   POST /api/v2/hosted_pages/checkout_new  -> hosted_page, state "created", url = a page on this server
 *   GET  /api/v2/hosted_pages/{id}          -> that hosted_page, still "created" (no payment is ever taken)
 *   POST /api/v2/portal_sessions            -> portal_session whose access_url is a page on this server
 *   GET  /pages/{id}, GET /portal/{id}      -> the pages those urls show
 * The client reaches this server with -Dcom.chargebee.api.protocol=http -Dcom.chargebee.api.domain.suffix=1:8096
 * and site "127.0.0" (chargebee-java builds <protocol>://<site>.<suffix>/api/v2).
 */
package stubs.outside;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ChargebeeStandIn {
    private static final String API = "/api/v2/";
    private static final long PAGE_LIFETIME_SECONDS = 3 * 3600;

    private final int port;
    private final Map<String, ObjectNode> hostedPages = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> portalSessions = new ConcurrentHashMap<>();

    public ChargebeeStandIn(int port) {
        this.port = port;
    }

    public HttpServer start() throws IOException {
        HttpServer server = Http.server(port);
        Http.route(server, API + "hosted_pages", this::hostedPages);
        Http.route(server, API + "portal_sessions", this::createPortalSession);
        Http.route(server, "/pages/", this::showCheckout);
        Http.route(server, "/portal/", this::showPortal);
        server.start();
        return server;
    }

    /**
     * No API key is read here, unlike Chargebee, which refuses a call without a valid key in HTTP
     * Basic authentication.
     */
    private void hostedPages(HttpExchange exchange) throws IOException {
        String id = lastSegment(exchange);
        if ("POST".equals(exchange.getRequestMethod()) && "checkout_new".equals(id)) {
            Map<String, String> form = Http.form(Http.body(exchange));
            String pageId = "hp_" + UUID.randomUUID().toString().replace("-", "");
            ObjectNode page = Http.JSON.createObjectNode().put("id", pageId).put("type", "checkout_new")
                    .put("url", Http.base(exchange) + "/pages/" + pageId).put("state", "created")
                    .put("embed", Boolean.parseBoolean(form.getOrDefault("embed", "false")))
                    .put("created_at", now()).put("expires_at", now() + PAGE_LIFETIME_SECONDS)
                    .put("resource_version", System.currentTimeMillis()).put("object", "hosted_page");
            ObjectNode content = page.putObject("content");
            ObjectNode customer = content.putObject("customer").put("id", "cus_" + pageId)
                    .put("email", form.get("customer[email]")).put("first_name", form.get("customer[first_name]"))
                    .put("last_name", form.get("customer[last_name]")).put("object", "customer");
            String userId = form.get("customer[cf_user_id]");
            if (userId != null && userId.matches("-?\\d+")) {
                customer.put("cf_user_id", Long.parseLong(userId));
            } else {
                customer.put("cf_user_id", userId);
            }
            content.putObject("subscription").put("plan_id", form.get("subscription[plan_id]"));
            hostedPages.put(pageId, page);
            answer(exchange, "hosted_page", unpaidView(page));
            return;
        }
        // Every other request, such as Chargebee's checkout_existing or acknowledge actions, comes
        // here and has its last path segment looked up as a page id, so it gets the 404 body.
        ObjectNode page = hostedPages.get(id);
        answer(exchange, "hosted_page", page == null ? null : unpaidView(page));
    }

    /** An unpaid hosted page shows no content yet, as Chargebee answers before checkout completes. */
    private static ObjectNode unpaidView(ObjectNode page) {
        ObjectNode view = page.deepCopy();
        view.remove("content");
        return view;
    }

    /**
     * Every request under portal_sessions makes a new session, whatever its method or path, while
     * Chargebee answers GET /portal_sessions/{id} with the existing session.
     */
    private void createPortalSession(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(Http.body(exchange));
        String id = "portal_" + UUID.randomUUID().toString().replace("-", "");
        ObjectNode session = Http.JSON.createObjectNode().put("id", id).put("token", UUID.randomUUID().toString())
                .put("access_url", Http.base(exchange) + "/portal/" + id).put("redirect_url", form.get("redirect_url"))
                .put("status", "created").put("customer_id", form.get("customer[id]"))
                .put("created_at", now()).put("expires_at", now() + 3600).put("object", "portal_session");
        portalSessions.put(id, session);
        answer(exchange, "portal_session", session);
    }

    private void showCheckout(HttpExchange exchange) throws IOException {
        ObjectNode page = hostedPages.get(lastSegment(exchange));
        if (page == null) {
            Http.send(exchange, 404, "text/plain", "No such hosted page");
            return;
        }
        ObjectNode customer = (ObjectNode) page.get("content").get("customer");
        Http.html(exchange, "<h1>Checkout (Chargebee stand-in)</h1><p>Plan "
                + Http.escape(page.get("content").get("subscription").get("plan_id").asText()) + " for "
                + Http.escape(customer.get("email").asText()) + ".</p><p>This stand-in takes no payment; the checkout stays unpaid.</p>");
    }

    private void showPortal(HttpExchange exchange) throws IOException {
        ObjectNode session = portalSessions.get(lastSegment(exchange));
        if (session == null) {
            Http.send(exchange, 404, "text/plain", "No such portal session");
            return;
        }
        Http.html(exchange, "<h1>Billing portal (Chargebee stand-in)</h1><p>Customer "
                + Http.escape(session.get("customer_id").asText()) + " has no payment details.</p><p><a href=\""
                + Http.escape(session.get("redirect_url").asText()) + "\">Back</a></p>");
    }

    /** {"<name>": resource}, or Chargebee's 404 error body when the resource is unknown. */
    private static void answer(HttpExchange exchange, String name, ObjectNode resource) throws IOException {
        if (resource == null) {
            Http.json(exchange, 404, Map.of("message", name + " not found", "type", "invalid_request",
                    "api_error_code", "resource_not_found", "error_code", "referenced_resource_not_found",
                    "error_msg", name + " not found", "http_status_code", 404));
            return;
        }
        ObjectNode body = Http.JSON.createObjectNode();
        body.set(name, resource);
        Http.json(exchange, 200, body);
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
