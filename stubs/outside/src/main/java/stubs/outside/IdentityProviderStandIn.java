/*
 * STAND-IN for the OAuth2 identity provider the web app's oauth2Login signs users in with (the
 * spring.security.oauth2.client.provider.* addresses). No passwords: the sign-in page only asks for an e-mail.
 *   GET  /oauth2/authorize                   sign-in form (keeps client_id, redirect_uri, state, scope)
 *   POST /oauth2/authorize                   redirects to redirect_uri?code=...&state=...
 *   POST /oauth2/token                       code -> Bearer access token
 *   GET  /oauth2/userinfo                    sub, email, email_verified, name, given_name, family_name, preferred_username
 * The names come from the e-mail: jane.doe@x.org gives given_name "jane", family_name "doe".
 */
package stubs.outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a sign-in form, a token endpoint and a userinfo endpoint from two in-memory maps: a POST
 * to authorize stores the typed e-mail and scope under a random code, token removes that code and
 * keeps the same grant under a random access token, and userinfo finds that token to build the
 * claims.
 */
public class IdentityProviderStandIn {
    private static final long LIFETIME_SECONDS = 3600;

    private final int port;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();

    private record Grant(String email, String scope) {
    }

    public IdentityProviderStandIn(int port) {
        this.port = port;
    }

    public HttpServer start() throws IOException {
        HttpServer server = Http.server(port);
        Http.route(server, "/oauth2/authorize", this::authorize);
        Http.route(server, "/oauth2/token", this::token);
        Http.route(server, "/oauth2/userinfo", this::userInfo);
        server.start();
        return server;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        // Unlike an OAuth2 server, this stub ignores response_type and checks neither client_id
        // nor redirect_uri against a registered client.
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = Http.form(Http.body(exchange));
            String code = UUID.randomUUID().toString();
            codes.put(code, new Grant(form.get("email"), form.get("scope")));
            String redirectUri = form.get("redirect_uri");
            String state = form.get("state");
            Http.redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(code)
                    + (state == null || state.isEmpty() ? "" : "&state=" + enc(state)));
            return;
        }
        Map<String, String> q = Http.query(exchange);
        if (q.get("redirect_uri") == null) {
            Http.send(exchange, 400, "text/plain", "redirect_uri is missing");
            return;
        }
        StringBuilder hidden = new StringBuilder();
        for (String name : List.of("client_id", "redirect_uri", "state", "scope")) {
            hidden.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(Http.escape(q.get(name))).append("\">");
        }
        Http.html(exchange, "<h1>Sign in (identity provider stand-in)</h1><form method=\"post\" action=\"/oauth2/authorize\">"
                + hidden + "<label>E-mail <input type=\"email\" name=\"email\" required autofocus></label> "
                + "<button type=\"submit\">Sign in</button></form>");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(Http.body(exchange));
        Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        // A missing or wrong grant_type answers invalid_grant, where OAuth2 names
        // unsupported_grant_type, and the client is never authenticated.
        if (!"authorization_code".equals(form.get("grant_type")) || grant == null) {
            Http.json(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, grant);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", accessToken);
        response.put("token_type", "Bearer");
        // Access tokens are never removed, so they keep working after expires_in.
        response.put("expires_in", LIFETIME_SECONDS);
        if (grant.scope() != null) {
            response.put("scope", grant.scope());
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        Http.json(exchange, 200, response);
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = authorization == null || !authorization.startsWith("Bearer ") ? null
                : accessTokens.get(authorization.substring("Bearer ".length()).trim());
        if (grant == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            Http.send(exchange, 401, "text/plain", "");
            return;
        }
        Http.json(exchange, 200, claims(grant.email()));
    }

    /** The claims of one user, made from the e-mail; the e-mail is also the subject. */
    private static Map<String, Object> claims(String email) {
        String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        String[] names = local.split("\\.", 2);
        String familyName = names.length > 1 ? names[1] : "";
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", email);
        claims.put("email", email);
        claims.put("email_verified", true);
        claims.put("name", (names[0] + " " + familyName).trim());
        claims.put("given_name", names[0]);
        claims.put("family_name", familyName);
        claims.put("preferred_username", email);
        return claims;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
