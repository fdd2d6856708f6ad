package com.calvitra;

import com.calvitra.domain.Account;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.service.AccountService;
import com.calvitra.service.RegistrationService;
import com.calvitra.utils.CryptUtil;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Starts the whole web app, cloud setup, on a random port against the test databases, with the
 * outside services of stubs/ listening on their ports (.ci/run starts them, as the README does).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.primary.jdbc-url=jdbc:postgresql://localhost:5432/readability_test",
        "spring.datasource.secondary.jdbc-url=jdbc:postgresql://localhost:5432/readability_insights_test",
        // small pools: many test JVMs share one PostgreSQL (100 connections)
        "spring.datasource.primary.maximum-pool-size=5", "spring.datasource.secondary.maximum-pool-size=3"})
public abstract class AppTestBase {

    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" (?:content|value)=\"([^\"]+)\"");

    @LocalServerPort
    public int port;
    @Autowired
    protected AccountService accountService;
    @Autowired
    protected RegistrationService registrationService;
    @Autowired
    protected UsageTierStore usageTierStore;

    /** A new account with one active user holding the given roles; the password is "Secret-1pass". */
    protected User createUser(String emailPrefix, UserRole.Role... roles) throws Exception {
        String id = UUID.randomUUID().toString().substring(0, 8);
        Account account = accountService.createAccount("acc-" + id, LocalDate.now().plusYears(1).toString(),
                usageTierStore.findDefaultUsageTier(),
                false, 10, true);
        return registrationService.registration(emailPrefix + "-" + id + "@test.example", null, "Test", "User",
                account, false, null, Arrays.asList(roles), false, false, CryptUtil.hashPassword("Secret-1pass"));
    }

    /** A browser: keeps cookies and sends the CSRF token of the last page it read. */
    public class Browser {
        public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NEVER).build();
        public String csrf;

        public HttpResponse<String> get(String path) throws Exception {
            return keep(client.send(HttpRequest.newBuilder(url(path)).build(), HttpResponse.BodyHandlers.ofString()));
        }

        public HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
            if (csrf == null) {
                get("/login");
            }
            String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
                    .collect(Collectors.joining("&")) + "&_csrf=" + enc(csrf);
            // the XSRF-TOKEN cookie is marked Secure, which java.net's cookie store keeps off plain http
            return keep(client.send(HttpRequest.newBuilder(url(path))
                    .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", "XSRF-TOKEN=" + csrf)
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()));
        }

        /** Signs in through the login form. */
        public HttpResponse<String> signIn(User user) throws Exception {
            return post("/login/process", Map.of("username", user.getUserEmail(), "password", "Secret-1pass"));
        }

        private HttpResponse<String> keep(HttpResponse<String> response) {
            Matcher m = CSRF.matcher(response.body());
            if (m.find()) {
                csrf = m.group(1);
            }
            return response;
        }
    }

    protected URI url(String path) {
        return URI.create("http://localhost:" + port + path);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
