/*
 * Drives the login form with fresh Browser instances, each keeping its own session, and checks the
 * replies. The tests cover keep-alive and logout, a second sign-in ending the first session, the
 * messages shown when sign-in is refused, and a system admin switching the account to SAML and
 * back. The injected stores change users and accounts between sign-ins and read back the stored
 * SAML settings.
 */
package com.calvitra.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AuthenticationSettingStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Form sign-in: the outcomes of the login form, the session and signing out. */
class SignInTest extends AppTestBase {

    @Autowired
    private UserStore userStore;
    @Autowired
    private AccountStore accountStore;
    @Autowired
    private AuthenticationSettingStore authenticationSettingStore;

    /**
     * A new Browser each time, so every attempt starts without a session; the refusal text is read
     * from the response body.
     */
    private HttpResponse<String> signIn(User user, String password) throws Exception {
        return new Browser().post("/login/process", Map.of("username", user.getUserEmail(), "password", password));
    }

    @Test
    void signedInUserKeepsTheSessionAliveAndSignsOut() throws Exception {
        Browser browser = new Browser();
        browser.signIn(createUser("session", UserRole.Role.USER));
        // Keep-alive answers JSON carrying a 30 timeout.
        assertThat(browser.get("/keepAlive").body()).contains("\"timeout\":30");
        // The token has the 36-character shape of a UUID: hex digits and dashes.
        assertThat(browser.get("/csrf-token").body()).matches("[0-9a-f-]{36}");
        HttpResponse<String> out = browser.post("/logout", Map.of());
        // Logout redirects to /login/logout.
        assertThat(out.headers().firstValue("Location")).hasValue("/login/logout");
        // After logout, the root page redirects back to the login page.
        assertThat(browser.get("/").headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/login"));
        assertThat(browser.get("/login/rateLimit").body()).contains("Too many requests");
    }

    @Test
    void secondSignInEndsTheFirstSession() throws Exception {
        User user = createUser("twice", UserRole.Role.USER);
        Browser first = new Browser();
        first.signIn(user);
        Browser second = new Browser();
        second.signIn(user);
        // The first browser's session is gone, so the root redirects to a login path.
        assertThat(first.get("/").headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).startsWith("/login"));
        // The newer session is still served.
        assertThat(second.get("/").statusCode()).isEqualTo(200);
    }

    @Test
    void refusedSignInShowsTheReasonOnTheLoginPage() throws Exception {
        User user = createUser("refused", UserRole.Role.USER);
        assertThat(signIn(user, "wrong").body()).contains("User or password invalid!");
        // A user created without roles is refused as not activated.
        assertThat(signIn(createUser("noroles"), "Secret-1pass").body()).contains("Your account is not activated");

        // Requiring email activation turns a correct password into the not-authenticated message.
        user.setEmailActivationRequired(true);
        userStore.save(user);
        assertThat(signIn(user, "Secret-1pass").body()).contains("User not authenticated. Check your password!");

        User expired = createUser("expired", UserRole.Role.USER);
        Account account = expired.getAccount();
        // A past expiry date; the message shows it formatted as day, short month and year.
        account.setExpiresOn(Timestamp.valueOf("2020-01-31 00:00:00"));
        accountStore.save(account);
        assertThat(signIn(expired, "Secret-1pass").body()).contains("User account is expired! Account expired on 31 Jan 2020");
    }

    @Test
    void systemAdminSwitchesTheAccountToSamlAndBack() throws Exception {
        User admin = createUser("saml", UserRole.Role.USER, UserRole.Role.ADMIN, UserRole.Role.SYSTEM_ADMIN);
        Browser browser = new Browser();
        browser.signIn(admin);
        browser.get("/systemAdmin");
        // Sends the identity provider's entity id, SSO URL and Base64 certificate.
        browser.post("/systemAdmin/enableSAML", Map.of("entityID", "https://idp.example/saml", "ssoURL", "https://idp.example/sso", "certificate", certificate()));
        // The stored SAML configuration is raw bytes whose text holds the given entity id.
        assertThat(new String(authenticationSettingStore.findOneByAccountid(admin.getAccount().getId()).getSamlconfig()))
                .contains("entityID=\"https://idp.example/saml\"");
        // the switch signs everyone out; the system admin keeps the password
        browser = new Browser();
        // Password sign-in still works for the system admin while SAML is on.
        browser.signIn(admin);
        assertThat(browser.get("/systemAdmin").body()).contains("Current: SAML");
        // Switches back to username and password, sending a new password.
        browser.post("/systemAdmin/enableBasic", Map.of("password", "Temp-1pass"));
        browser = new Browser();
        browser.signIn(admin);
        // The admin page reports the mode restored.
        assertThat(browser.get("/systemAdmin").body()).contains("Current: USERNAME_PASSWORD");
    }

    /** A self-signed certificate made here with the JDK's keytool, as an administrator pastes their identity provider's. */
    private static String certificate() throws Exception {
        // A new temporary directory for each call, so stores never collide.
        Path store = Files.createTempDirectory("idp").resolve("idp.p12");
        // Runs keytool from the running JDK to make an RSA key pair in a PKCS12 store; waitFor
        // blocks until it finishes, and its output appears in the test log.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=idp.example", "-alias", "idp", "-storepass", "changeit", "-keystore", store.toString()).inheritIO().start().waitFor();
        // Loads the store, takes the certificate under alias idp and Base64-encodes its DER bytes.
        return Base64.getEncoder().encodeToString(KeyStore.getInstance(store.toFile(), "changeit".toCharArray()).getCertificate("idp").getEncoded());
    }
}
