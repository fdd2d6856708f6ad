package com.calvitra.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.utils.CryptUtil;

import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Form sign-in (J4): the outcomes of the login form, the session and signing out. */
class SignInTest extends AppTestBase {

    @Autowired
    private UserStore userStore;
    @Autowired
    private AccountStore accountStore;

    private HttpResponse<String> signIn(User user, String password) throws Exception {
        return new Browser().post("/login/process", Map.of("username", user.getUserEmail(), "password", password));
    }

    @Test
    void signedInUserKeepsTheSessionAliveAndSignsOut() throws Exception {
        Browser browser = new Browser();
        browser.signIn(createUser("session", UserRole.Role.USER));
        assertThat(browser.get("/keepAlive").body()).contains("\"timeout\":30");
        assertThat(browser.get("/csrf-token").body()).matches("[0-9a-f-]{36}");
        HttpResponse<String> out = browser.post("/logout", Map.of());
        assertThat(out.headers().firstValue("Location")).hasValue("/login/logout");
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
        assertThat(first.get("/").headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).startsWith("/login"));
        assertThat(second.get("/").statusCode()).isEqualTo(200);
    }

    @Test
    void refusedSignInShowsTheReasonOnTheLoginPage() throws Exception {
        User user = createUser("refused", UserRole.Role.USER);
        assertThat(signIn(user, "wrong").body()).contains("User or password invalid!");
        assertThat(signIn(createUser("noroles"), "Secret-1pass").body()).contains("Your account is not activated");

        user.setEmailActivationRequired(true);
        userStore.save(user);
        assertThat(signIn(user, "Secret-1pass").body()).contains("User not authenticated. Check your password!");

        User expired = createUser("expired", UserRole.Role.USER);
        Account account = expired.getAccount();
        account.setExpiresOn(Timestamp.valueOf("2020-01-31 00:00:00"));
        accountStore.save(account);
        assertThat(signIn(expired, "Secret-1pass").body()).contains("User account is expired! Account expired on 31 Jan 2020");
    }

    @Test
    void temporaryPasswordLeadsToItsForm() throws Exception {
        User user = createUser("temp", UserRole.Role.USER);
        user.setTempPassword(CryptUtil.hashPassword("Temp-1pass"));
        userStore.save(user);
        assertThat(signIn(user, "Temp-1pass").body()).contains("action=\"/login/temporaryPasswordForm\"");
    }
}
