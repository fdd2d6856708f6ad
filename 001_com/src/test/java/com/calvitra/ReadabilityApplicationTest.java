/*
 * Smoke tests of the running app: an anonymous request for / is redirected to the login form, and
 * a new user who signs in is redirected to / and then gets status 200.
 */
package com.calvitra;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;

import org.junit.jupiter.api.Test;

class ReadabilityApplicationTest extends AppTestBase {

    @Test
    void startsOnPostgresAndServesTheLoginPage() throws Exception {
        Browser browser = new Browser();
        // Browser does not follow redirects, so this check reads the Location header of the raw
        // response.
        assertThat(browser.get("/").headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/login"));
        assertThat(browser.get("/login").body()).contains("action=\"/login/process\"");
    }

    @Test
    void signedInUserReachesTheHomePage() throws Exception {
        User user = createUser("home", UserRole.Role.USER);
        Browser browser = new Browser();
        assertThat(browser.signIn(user).headers().firstValue("Location")).hasValue("/");
        assertThat(browser.get("/").statusCode()).isEqualTo(200);
    }
}
