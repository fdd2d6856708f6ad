package com.calvitra.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.service.intercom.CloudIntercomService;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Sign-in through the OAuth2 provider, Chargebee and Intercom against their stand-ins. */
class OutsideSignInAndBillingTest extends AppTestBase {

    private static final HttpClient PLAIN = HttpClient.newHttpClient();


    @Autowired
    private UserStore userStore;
    @Autowired
    private AccountStore accountStore;
    @Autowired
    private UsageTierUserStore usageTierUserStore;
    @Autowired
    private CloudIntercomService cloudIntercomService;

    /** Signs in at the identity provider stand-in with the e-mail and follows its answer back to the app. */
    private HttpResponse<String> oauth2SignIn(Browser browser, String email) throws Exception {
        URI authorize = URI.create(browser.get("/oauth2/authorization/microsoft").headers().firstValue("Location").orElseThrow());
        Map<String, String> form = new HashMap<>(Arrays.stream(authorize.getRawQuery().split("&")).map(p -> p.split("=", 2))
                .collect(Collectors.toMap(p -> p[0], p -> URLDecoder.decode(p[1], StandardCharsets.UTF_8))));
        form.put("email", email);
        String back = browser.client.send(HttpRequest.newBuilder(URI.create("http://localhost:8095/oauth2/authorize"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form(form))).build(),
                HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").orElseThrow();
        return browser.get(back.substring(back.indexOf("/login/oauth2/")));
    }

    private static String form(Map<String, String> values) {
        return values.entrySet().stream().map(e -> e.getKey() + "=" + java.net.URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private static String recordedByIntercom() throws Exception {
        return PLAIN.send(HttpRequest.newBuilder(URI.create("http://localhost:8097/recorded")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void unknownEmailRegistersAndKnownEmailSignsIn() throws Exception {
        String email = "oidc-" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        Browser browser = new Browser();
        assertThat(oauth2SignIn(browser, email).headers().firstValue("Location")).hasValue("/");
        assertThat(browser.get("/").statusCode()).isEqualTo(200);
        assertThat(userStore.findByUserEmailIgnoreCase(email)).isNotNull();

        Browser again = new Browser();
        assertThat(oauth2SignIn(again, email).headers().firstValue("Location")).hasValue("/");
        assertThat(again.get("/").statusCode()).isEqualTo(200);
    }

    @Test
    void intercomReceivesTheCompany() throws Exception {
        // the synchronous call the @Async ones make (those queue on one thread that waits 5 s after each call)
        String name = "acc-intercom-" + UUID.randomUUID().toString().substring(0, 8);
        assertThat(cloudIntercomService.createAccountAsCompany("77", name, "01 Feb 2026", "FREE").getId()).isNotNull();
        assertThat(recordedByIntercom()).contains("\"name\":\"" + name + "\"");
    }

    @Test
    void answerWithoutAnAuthorizationRequestGoesBackToTheLoginPage() throws Exception {
        assertThat(new Browser().get("/login/oauth2/code/microsoft?code=x&state=y").headers().firstValue("Location"))
                .hasValue("/login?error=oauth2&message=authorization_request_not_found");
    }

    @Test
    void unpaidCheckoutIsNotCredited() throws Exception {
        Browser browser = new Browser();
        browser.signIn(createUser("pay", UserRole.Role.USER, UserRole.Role.ADMIN));
        String page = browser.get("/upgrade").body();
        assertThat(page).contains("\"pageOk\":true").contains("http://127.0.0.1:8096/pages/");
        String id = page.replaceAll(".*\"(?:id|hostedPageId)\":\"([^\"]+)\".*", "$1");
        assertThat(browser.get("/verifyCheckout?hostedPageId=" + id).body()).contains("\"success\":false");
        assertThat(browser.get("/paymentSSO").body()).startsWith("http://127.0.0.1:8096/portal/");
    }

    @Test
    void webhooksExpireAPremiumAccount() throws Exception {
        User user = createUser("cancel", UserRole.Role.USER);
        // a tier change is a newer usage_tiers_users row, as UserManagementService.changeUserTier writes it
        usageTierUserStore.save(UsageTierUser.builder().user(user).usageTier(usageTierStore.findOneByNameIgnoreCase("Premium 1"))
                .startDate(new java.sql.Timestamp(System.currentTimeMillis() + 1000)).build());
        user.getAccount().setExpiresOn(null);
        accountStore.save(user.getAccount());
        String event = "{\"id\":\"ev_1\",\"object\":\"event\",\"api_version\":\"v2\",\"occurred_at\":1767225600,"
                + "\"event_type\":\"subscription_cancelled\",\"content\":{\"customer\":{\"id\":\"c1\",\"email\":\"" + user.getUserEmail()
                + "\",\"cf_user_id\":" + user.getId() + "},\"subscription\":{\"id\":\"s1\",\"current_term_start\":1767225600}}}";
        HttpRequest.Builder webhook = HttpRequest.newBuilder(url("/paymentWebhook")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(event));
        // without the webhook user: the Basic challenge, and the error page then sends to /login
        assertThat(PLAIN.send(webhook.build(), HttpResponse.BodyHandlers.ofString()).headers().firstValue("WWW-Authenticate"))
                .hasValueSatisfying(h -> assertThat(h).startsWith("Basic"));
        String basic = Base64.getEncoder().encodeToString("chargebee-webhook:local-webhook-password".getBytes(StandardCharsets.UTF_8));
        assertThat(PLAIN.send(webhook.header("Authorization", "Basic " + basic).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode()).isEqualTo(200);
        // term start 2026-01-01 plus one month
        assertThat(accountStore.findById(user.getAccount().getId()).orElseThrow().getExpiresOn().toString()).startsWith("2026-02-01");

        String failed = event.replace("subscription_cancelled", "payment_failed").replace(
                "\"subscription\":{\"id\":\"s1\",\"current_term_start\":1767225600}", "\"invoice\":{\"id\":\"in1\",\"dunning_status\":\"exhausted\"}");
        PLAIN.send(HttpRequest.newBuilder(url("/paymentWebhook")).header("Content-Type", "application/json").header("Authorization", "Basic " + basic)
                .POST(HttpRequest.BodyPublishers.ofString(failed)).build(), HttpResponse.BodyHandlers.ofString());
        // dunning exhausted: the account expires now
        assertThat(accountStore.findById(user.getAccount().getId()).orElseThrow().getExpiresOn().toLocalDateTime().toLocalDate())
                .isEqualTo(java.time.LocalDate.now());
    }
}
