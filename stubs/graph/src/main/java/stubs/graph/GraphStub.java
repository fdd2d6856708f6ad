/*
 * STAND-IN for the Microsoft cloud services the web app (001_com) signs in to and reads from, all on one port:
 *  - the identity platform (SharepointConnector's identity endpoint, GraphAPIHelper's
 *    spring.configuration.custom-graph-security-endpoint):
 *      GET  /{tenant}/oauth2/v2.0/authorize  signs the user in at once and redirects to redirect_uri?code=..&state=..
 *      POST /{tenant}/oauth2/v2.0/token      grant_type authorization_code, refresh_token or client_credentials;
 *    tokens are opaque, kept in memory with their expiry; a refresh token is issued when the scope asks
 *    offline_access. The tenant must be a GUID or a domain name (else AADSTS900023, as the real service).
 *  - SharePoint Online's /_api/v2.0 under a site URL (SharepointConnector, site scheme http): see SharePoint.java.
 *  - the Graph mailbox API (spring.configuration.custom-graph-endpoint): see Mailbox.java.
 * An unknown or expired access token answers 401. Sites, drives, folders and files are the folders and files
 * under <data>/sites/<site>/<drive>/...; the mailbox is <data>/mailbox/*.eml. Both are seeded at first start.
 * Start: java -jar graph-1.0-SNAPSHOT.jar [port] [data folder]
 *   (defaults 8094 and ./graph-data, or -Dport=, -Ddata=; -DtokenSeconds= sets the access token lifetime, 3599)
 */
package stubs.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP context, run on a cached thread pool, routes each request by path to the identity
 * handlers here or to Mailbox and SharePoint, and turns any runtime exception into a 500 JSON
 * error. The three static maps are the only state shared between requests, so the SharePoint and
 * Mailbox handlers check tokens issued here through authorized().
 */
public class GraphStub {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern IDENTITY = Pattern.compile("/([^/]+)/oauth2/v2\\.0/(authorize|token)");
    private static final Pattern TENANT = Pattern.compile(
            "[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}|[^.]+\\..+|common|organizations|consumers");
    private static final long TOKEN_SECONDS = Long.getLong("tokenSeconds", 3599);

    /** Access token -> expiry (epoch millis); refresh token -> scope; code -> its sign-in. */
    private static final Map<String, Long> ACCESS_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Code> CODES = new ConcurrentHashMap<>();

    private record Code(String clientId, String redirectUri, long expiry) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8094);
        Path data = Path.of(args.length > 1 ? args[1] : System.getProperty("data", "graph-data")).toAbsolutePath();
        SharePoint sharePoint = new SharePoint(data.resolve("sites"));
        Mailbox mailbox = new Mailbox(data.resolve("mailbox"));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                Matcher identity = IDENTITY.matcher(path);
                if (identity.matches()) {
                    identity(exchange, identity.group(1), identity.group(2));
                } else if (path.startsWith("/v1.0/users/")) {
                    mailbox.handle(exchange, path);
                } else if (path.contains(SharePoint.API)) {
                    sharePoint.handle(exchange, path);
                } else {
                    sendError(exchange, 404, "itemNotFound", "The resource could not be found.");
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendError(exchange, 500, "generalException", String.valueOf(e.getMessage()));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Identity / SharePoint / Graph stand-in listening on port " + port + ", data in " + data);
    }

    private static void identity(HttpExchange exchange, String tenant, String operation) throws IOException {
        Map<String, String> params = operation.equals("authorize") ? query(exchange)
                : form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!TENANT.matcher(tenant).matches()) {
            tokenError(exchange, 400, "invalid_request", 900023, "Specified tenant identifier '" + tenant
                    + "' is neither a valid DNS name, nor a valid external domain.");
        } else if (isBlank(params.get("client_id"))) {
            // Only the presence of client_id is checked here; the real identity platform also
            // rejects an application id that is not registered (AADSTS700016).
            tokenError(exchange, 400, "invalid_request", 900144, "The request body must contain the following parameter: 'client_id'.");
        } else if (operation.equals("authorize")) {
            authorize(exchange, params);
        } else {
            token(exchange, params);
        }
    }

    private static void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        // Any redirect_uri is accepted here; the real service requires it to match a reply URL
        // registered for the app (AADSTS50011).
        if (isBlank(redirectUri) || !"code".equals(params.get("response_type"))) {
            tokenError(exchange, 400, "invalid_request", 900144, "The request must carry redirect_uri and response_type=code.");
            return;
        }
        String code = newToken();
        CODES.put(code, new Code(params.get("client_id"), redirectUri, System.currentTimeMillis() + 600_000));
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (params.containsKey("state") ? "&state=" + encode(params.get("state")) : "");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String scope = params.getOrDefault("scope", "");
        String grant = String.valueOf(params.get("grant_type"));
        // Any non-blank secret or assertion passes here, while the real service verifies it
        // against the app's credentials.
        if (isBlank(params.get("client_secret")) && isBlank(params.get("client_assertion"))) {
            tokenError(exchange, 401, "invalid_client", 7000215, "Invalid client secret provided.");
            return;
        }
        switch (grant) {
            case "authorization_code" -> {
                // A code_verifier is ignored and authorize never stores a code_challenge, so PKCE
                // is not enforced here as it is by the real service.
                Code code = CODES.remove(String.valueOf(params.get("code")));
                if (code == null || code.expiry() < System.currentTimeMillis()
                        || !code.redirectUri().equals(params.get("redirect_uri")) || !code.clientId().equals(params.get("client_id"))) {
                    tokenError(exchange, 400, "invalid_grant", 70008, "The provided authorization code is invalid, used or expired.");
                    return;
                }
            }
            case "refresh_token" -> {
                if (!REFRESH_TOKENS.containsKey(String.valueOf(params.get("refresh_token")))) {
                    tokenError(exchange, 400, "invalid_grant", 70008, "The refresh token is invalid or has been revoked.");
                    return;
                }
            }
            // The scope is passed through unchecked here, whereas the real v2.0 endpoint requires
            // a client credentials scope ending in /.default.
            case "client_credentials" -> scope = scope.replace("offline_access", "").trim();
            default -> {
                tokenError(exchange, 400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + grant + "'.");
                return;
            }
        }
        String accessToken = newToken();
        ACCESS_TOKENS.put(accessToken, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        ObjectNode answer = JSON.createObjectNode().put("token_type", "Bearer").put("scope", scope)
                .put("expires_in", TOKEN_SECONDS).put("ext_expires_in", TOKEN_SECONDS).put("access_token", accessToken);
        if (scope.contains("offline_access")) {
            String refreshToken = newToken();
            REFRESH_TOKENS.put(refreshToken, scope);
            answer.put("refresh_token", refreshToken);
        }
        send(exchange, 200, answer);
    }

    /**
     * Checks the Authorization header (the Bearer prefix may be left out, as the mailbox reader does) and
     * answers 401 when the token is unknown or expired; true when the call may go on.
     */
    static boolean authorized(HttpExchange exchange) throws IOException {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long expiry = ACCESS_TOKENS.get(header.startsWith("Bearer ") ? header.substring(7) : header);
        if (expiry != null && expiry > System.currentTimeMillis()) {
            return true;
        }
        sendError(exchange, 401, "InvalidAuthenticationToken",
                expiry == null ? "Access token is empty or not valid." : "Access token has expired or is not yet valid.");
        return false;
    }

    private static void tokenError(HttpExchange exchange, int status, String error, int code, String description) throws IOException {
        ObjectNode body = JSON.createObjectNode().put("error", error)
                .put("error_description", "AADSTS" + code + ": " + description);
        body.putArray("error_codes").add(code);
        send(exchange, status, body.put("trace_id", UUID.randomUUID().toString()));
    }

    static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("error").put("code", code).put("message", message);
        send(exchange, status, body);
    }

    static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, JSON.writeValueAsBytes(body));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }
}
