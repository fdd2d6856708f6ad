/*
 * STAND-IN for the OpenID Connect identity provider the web app's oauth2Login signs users in with (the
 * spring.security.oauth2.client.provider.* addresses). No passwords: the sign-in page only asks for an e-mail.
 *   GET  /.well-known/openid-configuration   provider metadata
 *   GET  /oauth2/authorize                   sign-in form (keeps client_id, redirect_uri, state, scope, nonce)
 *   POST /oauth2/authorize                   redirects to redirect_uri?code=...&state=...
 *   POST /oauth2/token                       code -> Bearer access token, plus an RS256 id_token when scope has openid
 *   GET  /oauth2/userinfo                    sub, email, email_verified, name, given_name, family_name, preferred_username
 *   GET  /jwks                               public half of the RSA key made at start, which signs the id_tokens
 * The names come from the e-mail: jane.doe@x.org gives given_name "jane", family_name "doe".
 */
package stubs.outside;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityProviderStandIn {
    private static final long LIFETIME_SECONDS = 3600;

    private final int port;
    private final String issuer;
    private final RSAKey key;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();

    private record Grant(String email, String clientId, String scope, String nonce) {
    }

    public IdentityProviderStandIn(int port) throws JOSEException {
        this.port = port;
        this.issuer = "http://localhost:" + port;
        this.key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString())
                .keyUse(KeyUse.SIGNATURE).algorithm(JWSAlgorithm.RS256).generate();
    }

    public HttpServer start() throws IOException {
        HttpServer server = Http.server(port);
        Http.route(server, "/.well-known/openid-configuration", this::metadata);
        Http.route(server, "/oauth2/authorize", this::authorize);
        Http.route(server, "/oauth2/token", this::token);
        Http.route(server, "/oauth2/userinfo", this::userInfo);
        Http.route(server, "/jwks", exchange -> Http.json(exchange, 200, new JWKSet(key.toPublicJWK()).toJSONObject()));
        server.start();
        return server;
    }

    private void metadata(HttpExchange exchange) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("issuer", issuer);
        m.put("authorization_endpoint", issuer + "/oauth2/authorize");
        m.put("token_endpoint", issuer + "/oauth2/token");
        m.put("userinfo_endpoint", issuer + "/oauth2/userinfo");
        m.put("jwks_uri", issuer + "/jwks");
        m.put("response_types_supported", List.of("code"));
        m.put("grant_types_supported", List.of("authorization_code"));
        m.put("subject_types_supported", List.of("public"));
        m.put("id_token_signing_alg_values_supported", List.of("RS256"));
        m.put("scopes_supported", List.of("openid", "email", "profile"));
        m.put("token_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post"));
        m.put("claims_supported", List.of("sub", "email", "email_verified", "name", "given_name", "family_name", "preferred_username"));
        Http.json(exchange, 200, m);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = Http.form(Http.body(exchange));
            String code = UUID.randomUUID().toString();
            codes.put(code, new Grant(form.get("email"), form.get("client_id"), form.get("scope"), emptyToNull(form.get("nonce"))));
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
        for (String name : List.of("client_id", "redirect_uri", "state", "scope", "nonce")) {
            hidden.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(Http.escape(q.get(name))).append("\">");
        }
        Http.html(exchange, "<h1>Sign in (identity provider stand-in)</h1><form method=\"post\" action=\"/oauth2/authorize\">"
                + hidden + "<label>E-mail <input type=\"email\" name=\"email\" required autofocus></label> "
                + "<button type=\"submit\">Sign in</button></form>");
    }

    private void token(HttpExchange exchange) throws IOException, JOSEException {
        Map<String, String> form = Http.form(Http.body(exchange));
        Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (!"authorization_code".equals(form.get("grant_type")) || grant == null) {
            Http.json(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        String clientId = emptyToNull(grant.clientId()) != null ? grant.clientId() : clientId(exchange, form);
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, grant);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", accessToken);
        response.put("token_type", "Bearer");
        response.put("expires_in", LIFETIME_SECONDS);
        if (grant.scope() != null) {
            response.put("scope", grant.scope());
            if (List.of(grant.scope().split("[ ,]+")).contains("openid")) {
                response.put("id_token", idToken(grant, clientId));
            }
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

    private String idToken(Grant grant, String clientId) throws JOSEException {
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(issuer).audience(clientId)
                .issueTime(new Date(now)).expirationTime(new Date(now + LIFETIME_SECONDS * 1000));
        claims(grant.email()).forEach(claims::claim);
        if (grant.nonce() != null) {
            claims.claim("nonce", grant.nonce());
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims.build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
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

    /** Client id from HTTP Basic (client_secret_basic) or the form (client_secret_post). */
    private static String clientId(HttpExchange exchange, Map<String, String> form) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return URLDecoder.decode(pair.split(":", 2)[0], StandardCharsets.UTF_8);
        }
        return form.get("client_id");
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
