/*
 * Signs in two users through the login form the way the Word add-in does, with a Safari user agent
 * and an X-VT-APP header, and reads a session id and nonce code from each JSON reply. It then
 * calls /add-in/session without cookies, carrying only the X-VT-SESSION and X-VT-NONCE headers.
 * The property turns on Safari iframe support for this test's context. The test checks that Ann's
 * nonce signs in Ann's session but leaves Bob's signed out.
 */
package com.calvitra.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.config.CustomNonceManager;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/** The Word add-in in Safari's iframe: signed in by its session and nonce headers instead of cookies. */
@TestPropertySource(properties = "readability.add-in.safari-iframe-supported=true")
class SafariIframeSignInTest extends AppTestBase {

    /**
     * Desktop Safari user agent, sent on both the sign-in and the session requests and handed to
     * the nonce manager.
     */
    private static final String SAFARI = "Mozilla/5.0 (Macintosh; Intel Mac OS X 14_0) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15";

    @Autowired
    private CustomNonceManager customNonceManager;

    @Test
    void headersSignInOnlyToTheSessionTheNonceWasIssuedTo() throws Exception {
        User ann = createUser("ann", UserRole.Role.USER);
        JSONObject annLogin = addInSignIn(ann);
        JSONObject bobLogin = addInSignIn(createUser("bob", UserRole.Role.USER));
        // Resolves the code from Ann's login reply to the nonce itself, given the same user agent
        // the sign-in request sent.
        String annNonce = customNonceManager.getNonce(annLogin.getString("X-VT-NONCE"), SAFARI);

        assertThat(addInSession(annLogin.getString("X-VT-SESSION"), annNonce)).contains("\"email\":\"" + ann.getUserEmail() + "\"");
        // Bob's session paired with Ann's nonce is answered as not signed in.
        assertThat(addInSession(bobLogin.getString("X-VT-SESSION"), annNonce)).contains("\"isSignedIn\":false");
    }

    /** Signs in through the login form as the add-in does, which answers the session id and nonce code. */
    private JSONObject addInSignIn(User user) throws Exception {
        Browser browser = new Browser();
        // Loads the login page first, so browser.csrf holds a token before the form is posted.
        browser.get("/login");
        // Uses the password the tests sign in with; the email is URL-encoded for the form body.
        String form = "username=" + URLEncoder.encode(user.getUserEmail(), StandardCharsets.UTF_8) + "&password=Secret-1pass&_csrf=" + browser.csrf;
        // Built by hand to carry the Safari user agent and X-VT-APP header, with the CSRF token
        // sent both as a form field and as the XSRF-TOKEN cookie.
        HttpResponse<String> r = browser.client.send(HttpRequest.newBuilder(url("/login/process")).header("User-Agent", SAFARI)
                .header("X-VT-APP", "{}").header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", "XSRF-TOKEN=" + browser.csrf)
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        return new JSONObject(r.body());
    }

    /** A request without cookies, with the add-in's session and nonce headers. */
    private String addInSession(String sessionId, String nonce) throws Exception {
        // A fresh HttpClient has no cookie handler, so only the two headers can identify the
        // session.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(url("/add-in/session")).header("User-Agent", SAFARI)
                .header("X-VT-SESSION", sessionId).header("X-VT-NONCE", nonce).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
