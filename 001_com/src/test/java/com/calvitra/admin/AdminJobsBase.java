/*
 * Provides the fixtures shared by the admin tests. admin creates a fresh account under a random
 * name and registers its first user through member. as signs that user into a new Browser. upload
 * hand-builds a multipart body and posts it with the browser's CSRF token. db and roles query the
 * data source directly, so tests can check what the endpoints stored. A user must exist before as
 * is called, so tests call admin or member first.
 */
package com.calvitra.admin;

import com.calvitra.AppTestBase;
import com.calvitra.domain.Account;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole.Role;
import com.calvitra.utils.CryptUtil;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

/** Helpers of the account administration tests: accounts with several users, signed-in browsers, uploads. */
abstract class AdminJobsBase extends AppTestBase {

    /**
     * The qualifier picks the "readabilitydb" data source, and every query made through db() runs
     * against it.
     */
    @Autowired
    @Qualifier("readabilitydb")
    DataSource dataSource;

    /** An account with a user cap and its first user (an admin and system admin). */
    User admin(int maxUsers) throws Exception {
        // Eight characters of a random UUID keep account names apart between tests, giving names
        // such as "adm-1a2b3c4d".
        String id = UUID.randomUUID().toString().substring(0, 8);
        // The account expires one year from today and uses the default usage tier. The user cap is
        // the only argument that callers change.
        Account account = accountService.createAccount("adm-" + id, LocalDate.now().plusYears(1).toString(),
                usageTierStore.findDefaultUsageTier(), false, maxUsers, true);
        // Callers reach the new account through the returned user's getAccount().
        return member(account, "boss", Role.USER, Role.ADMIN, Role.SYSTEM_ADMIN);
    }

    User member(Account account, String prefix, Role... roles) throws Exception {
        return registrationService.registration(prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@adm.example",
                null, "Test", "User", account, false, null, Arrays.asList(roles), false, false, CryptUtil.hashPassword("Secret-1pass"));
    }

    Browser as(User user) throws Exception {
        Browser b = new Browser() { };
        // Browser is created through an empty anonymous subclass and signed in before the first
        // page load.
        b.signIn(user);
        b.get("/");
        return b;
    }

    /** Posts one file as multipart/form-data with the CSRF token in its header. */
    HttpResponse<String> upload(Browser b, String path, String field, String content, Map<String, String> fields) throws Exception {
        // A random boundary keeps the separator from appearing inside field values or the CSV
        // content.
        String boundary = "----vt" + UUID.randomUUID();
        StringBuilder body = new StringBuilder();
        // Each extra form field becomes its own part ahead of the file part, in the map's
        // iteration order.
        fields.forEach((k, v) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
        // The file part is always named upload.csv with type text/csv. The boundary followed by
        // "--" closes the body.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field)
                .append("\"; filename=\"upload.csv\"\r\nContent-Type: text/csv\r\n\r\n").append(content).append("\r\n--")
                .append(boundary).append("--\r\n");
        // The token goes out both as the X-XSRF-TOKEN header and as the XSRF-TOKEN cookie, so the
        // two values match as the double-submit check expects.
        return b.client.send(HttpRequest.newBuilder(url(path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("X-XSRF-TOKEN", b.csrf).header("Cookie", "XSRF-TOKEN=" + b.csrf)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    JdbcTemplate db() {
        return new JdbcTemplate(dataSource);
    }

    List<String> roles(User u) {
        // Sorting by role lets assertions compare against a fixed, ordered list.
        return db().queryForList("select role from users_roles where user_id = ? order by role", String.class, u.getId());
    }
}
