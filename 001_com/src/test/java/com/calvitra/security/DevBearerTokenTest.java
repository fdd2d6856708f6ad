package com.calvitra.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.ActiveProfiles;

/** The developer bearer token of profile dev-onprem: the e-mail in the Authorization header signs an /api call in. */
@ActiveProfiles("dev-onprem")
class DevBearerTokenTest extends AppTestBase {

    @Test
    void bearerEmailSignsAnApiCallInAndAnUnknownOneIsSentToTheLogin() throws Exception {
        User user = createUser("bearer", UserRole.Role.USER);
        assertThat(api(user.getUserEmail()).body()).contains("\"userEmail\":\"" + user.getUserEmail() + "\"");
        assertThat(api("nobody@test.example").headers().firstValue("Location")).hasValue("/login");
    }

    private HttpResponse<String> api(String email) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(url("/api/users")).header("Authorization", "Bearer " + email).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
