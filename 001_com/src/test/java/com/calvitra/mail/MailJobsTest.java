/*
 * Drives the running application over HTTP through Browser and reads what it mails from GreenMail
 * through Mailbox, so each test goes through real web flows and a real mail server. Scan-by-email
 * tests store a raw MIME message in an S3-compatible bucket at localhost:9090. They then call
 * SqsPollerJob.handleMessage directly with a notification that points at that object, so no queue
 * is polled. Negative mail checks wait for emailExecutor to drain before asserting that an inbox
 * is empty.
 */
package com.calvitra.mail;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.AppTestBase;
import com.calvitra.domain.CustomTemplateStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.jobs.SqsPollerJob;
import com.calvitra.utils.CryptUtil;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

/** Cloud setup: sign-up and password mails, scan by e-mail through S3 and SQS, result templates. */
class MailJobsTest extends AppTestBase {

    /**
     * Must match the bucket named inside each notification, since the job fetches the mail from
     * the object key given there.
     */
    private static final String BUCKET = "readability-inbound-email";
    /**
     * Built once for the class; path-style addressing and checksums only when required suit the
     * local S3-compatible endpoint, which takes static "local" credentials.
     */
    private static final S3Client S3 = S3Client.builder().endpointOverride(URI.create("http://localhost:9090")).forcePathStyle(true)
            .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED).region(Region.US_EAST_1)
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("local", "local"))).build();

    @Autowired
    private UserStore userStore;
    @Autowired
    private SqsPollerJob sqsPollerJob;
    @Autowired
    private CustomTemplateStore customTemplateStore;
    /**
     * The pool that sends mail in the background; refusedMessagesGetTheCodesOwnAnswer polls it so
     * that "no mail arrived" is checked only after sending has finished.
     */
    @Autowired
    @Qualifier("emailExecutor")
    private ThreadPoolTaskExecutor emailExecutor;

    @Test
    void trialSignUpMailsTheActivationLinkWhichSetsTheFirstPassword() throws Exception {
        // A random part makes each run sign up a new address, so its mailbox starts empty and the
        // counts passed to Mailbox.await hold.
        String email = "trial-" + UUID.randomUUID().toString().substring(0, 8) + "@wml.example";
        Browser browser = new Browser() { };
        // Posted as an AJAX form, the sign-up answers with JSON carrying registered and scanId
        // instead of a page.
        HttpResponse<String> signUp = browser.client.send(HttpRequest.newBuilder(url("/register/registerWithText"))
                .header("X-Requested-With", "XMLHttpRequest").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                        + "&text=The+cat+sat+on+the+mat.+It+was+a+sunny+day.")).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(new JSONObject(signUp.body()).getBoolean("registered")).isTrue();
        assertThat(new JSONObject(signUp.body()).has("scanId")).isTrue();
        String first = Mailbox.await(email, 1).get(0);
        assertThat(first).contains("Subject: VT Writer Email confirmation");

        browser.get("/setting");
        // Resending activation redirects (302) and produces a second mail, so the link is taken
        // from message index 1.
        assertThat(browser.post("/setting/resendActivation", Map.of()).statusCode()).isEqualTo(302);
        String link = Mailbox.link(Mailbox.await(email, 2).get(1), "/register/confirmEmail");

        assertThat(browser.get(link).body()).contains("action=\"/register/configurePassword\"").contains(email);
        // Takes everything after "token=", so the token must be the last parameter in the mailed
        // link.
        String token = link.substring(link.indexOf("token=") + 6);
        // A weak password is refused with the length rule, and the same token still works for the
        // next attempt.
        assertThat(browser.post("/register/configurePassword", Map.of("token", token, "email", email, "password", "weak")).body())
                .contains("Password must be minimum 8 characters long");
        // A valid password redirects to "/", and the home page then loads, which shows the user is
        // signed in and activation is no longer required.
        assertThat(browser.post("/register/configurePassword", Map.of("token", token, "email", email, "password", "Secret-1pass"))
                .headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/"));
        assertThat(browser.get("/").statusCode()).isEqualTo(200);
        assertThat(userStore.findByUserEmailIgnoreCase(email).isEmailActivationRequired()).isFalse();
    }

    @Test
    void forgottenPasswordIsResetThroughTheMailedLink() throws Exception {
        User user = createUser("forgot", UserRole.Role.USER);
        Browser browser = new Browser() { };
        browser.get("/login/forgotPassword");
        assertThat(browser.post("/login/forgotPassword", Map.of("email", user.getUserEmail())).body()).contains(user.getUserEmail());
        String link = Mailbox.link(Mailbox.await(user.getUserEmail(), 1).get(0), "/login/resetPasswordForm");
        String token = link.substring(link.indexOf("token=") + 6);

        assertThat(browser.get(link).body()).contains("action=\"/login/resetPasswordForm\"");
        assertThat(browser.post("/login/resetPasswordForm", Map.of("token", token, "password", "Newpass-2x"))
                .headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/login"));
        // Reusing the spent token shows the invalid-or-expired message, so a reset token works
        // only once; an empty token gets the same answer.
        assertThat(browser.get("/login/resetPasswordForm?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)).body())
                .contains("The reset password link is invalid or has expired");
        assertThat(browser.get("/login/resetPasswordForm?token=").body()).contains("The reset password link is invalid or has expired");
        // A new Browser carries no session, so a successful login here, with a redirect not back
        // to login, proves the new password took effect.
        Browser other = new Browser() { };
        assertThat(other.post("/login/process", Map.of("username", user.getUserEmail(), "password", "Newpass-2x"))
                .headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).doesNotContain("login"));
    }

    @Test
    void temporaryPasswordLeadsToItsFormAndIsReplaced() throws Exception {
        User user = createUser("temp", UserRole.Role.USER);
        // The temporary password is stored as the hash CryptUtil produces, and the login below
        // sends it in plain text.
        user.setTempPassword(CryptUtil.hashPassword("Temp-9pass"));
        userStore.save(user);
        Browser browser = new Browser() { };
        String form = browser.post("/login/process", Map.of("username", user.getUserEmail(), "password", "Temp-9pass")).body();
        assertThat(form).contains("action=\"/login/temporaryPasswordForm\"");
        // (?s) lets .* cross line breaks; the hidden token field's value is captured. If the field
        // were missing, the whole body would come back unchanged.
        String token = form.replaceAll("(?s).*name=\"token\" value=\"([^\"]+)\".*", "$1");

        // An unknown token gets 400 with INVALID_TOKEN, while the real one gets 200 and a usable
        // session.
        HttpResponse<String> unknown = browser.post("/login/resetTempPassword", Map.of("token", "unknown", "password", "Good-4pass"));
        assertThat(unknown.statusCode()).isEqualTo(400);
        assertThat(unknown.body()).contains("INVALID_TOKEN");
        assertThat(browser.post("/login/resetTempPassword", Map.of("token", token, "password", "Good-4pass")).statusCode()).isEqualTo(200);
        assertThat(browser.get("/").statusCode()).isEqualTo(200);
        assertThat(userStore.findByUserEmailIgnoreCase(user.getUserEmail()).getTempPassword()).isNull();
    }

    @Test
    void mailedDocumentComesBackScannedWithDocumentSheetAndCard() throws Exception {
        User user = scanByEmailUser();
        // The reply threads on the request's subject and carries three things: the annotated
        // document, a sheet named after the file plus ".xlsx", and an inline PNG referenced as
        // Content-ID image.
        String reply = Mailbox.await(receive(user.getUserEmail(), "report.docx", sampleDocx(), null), 1).get(0);
        assertThat(reply).contains("Subject: Re: please scan").contains("filename=\"Annotated document - report.docx\"")
                .contains("filename=report.docx.xlsx").contains("Content-ID: <image>").contains("Content-Type: image/png");
    }

    @Test
    void refusedMessagesGetTheCodesOwnAnswer() throws Exception {
        User user = scanByEmailUser();
        // A sender with the feature enabled but only a .txt attachment gets the refusal text
        // instead of a scan.
        String reply = Mailbox.await(receive(user.getUserEmail(), "notes.txt", "plain".getBytes(), null), 1).get(0);
        assertThat(reply).contains("We could not find any PDF, or DOCX files attached to your request");

        // The random key names both the stored object and the stranger's domain, so exists(key)
        // below checks that this sender's stored mail was removed.
        String key = "wml-" + UUID.randomUUID();
        String stranger = "someone@" + key + ".example";
        receive(stranger, "report.docx", sampleDocx(), key);
        User autoReplier = scanByEmailUser();
        MimeMessage autoReply = Mailbox.message(autoReplier.getUserEmail(), "scan@localhost", "Automatic reply", "report.docx", sampleDocx());
        // This header marks the mail as produced by an inbox rule; such a message from a valid
        // scan user must get no reply.
        autoReply.setHeader("X-MS-Exchange-Inbox-Rules-Loop", autoReplier.getUserEmail());
        receive(autoReply, UUID.randomUUID().toString());
        // each mail is handled when receive returns; only activation mails are sent later, from the mail pool
        for (int i = 0; i < 60 && emailExecutor.getActiveCount() + emailExecutor.getQueueSize() > 0; i++) {
            Thread.sleep(500);
        }
        assertThat(Mailbox.read(stranger)).isEmpty();
        assertThat(Mailbox.read(autoReplier.getUserEmail())).isEmpty();
        assertThat(exists(key)).isFalse();
    }

    @Test
    void systemAdminUploadsPreviewsTestsAndRestoresTheResultTemplate() throws Exception {
        User admin = createUser("sysadmin", UserRole.Role.USER, UserRole.Role.ADMIN, UserRole.Role.SYSTEM_ADMIN);
        Browser browser = new Browser() { };
        browser.signIn(admin);
        // A Thymeleaf template reading user.get().userEmail and url; the preview must render the
        // admin's address and a /scans/ link.
        String template = "<html><body><p>Custom result for <span th:text=\"${user.get().userEmail}\">x</span></p>"
                + "<a th:href=\"${url}\">open</a></body></html>";
        String preview = upload(browser, template).body();
        assertThat(preview).contains("Custom result for <span>" + admin.getUserEmail() + "</span>").contains("/scans/");

        // Confirming redirects (302) and makes the template active; the test mail then uses it in
        // a "Re: Testing email template" reply with the annotated document.
        assertThat(browser.post("/systemAdmin/confirmTemplate", Map.of()).statusCode()).isEqualTo(302);
        assertThat(browser.get("/systemAdmin/getTemplatePreview").body()).contains("Custom result for");
        browser.post("/systemAdmin/testEmailTemplate", Map.of());
        String mail = Mailbox.await(admin.getUserEmail(), 1).get(0);
        assertThat(mail).contains("Subject: Re: Testing email template").contains("Custom result for")
                .contains("filename=\"Annotated document - ");

        // Restoring the default brings back the stock "readability results" text and deletes the
        // account's SCAN_EMAIL_RESULT row.
        browser.post("/systemAdmin/restoreDefaultEmail", Map.of());
        assertThat(browser.get("/systemAdmin/getTemplatePreview").body()).doesNotContain("Custom result for").contains("readability results");
        assertThat(customTemplateStore.findByAccountIdAndTemplateKey(admin.getAccount().getId(), "SCAN_EMAIL_RESULT")).isNull();
    }

    /**
     * Turns on the email feature for the new user's account, which the scan-by-email flow needs
     * before it answers.
     */
    private User scanByEmailUser() throws Exception {
        User user = createUser("sbe", UserRole.Role.USER);
        accountService.enableEmail(user.getAccount().getId(), true);
        return user;
    }

    /** Stores the mail in S3 and hands its receipt notification to the SQS listener; returns the sender. */
    private String receive(String from, String fileName, byte[] content, String key) throws Exception {
        // Without a key, a random UUID serves as the object key and message id.
        receive(Mailbox.message(from, "scan@localhost", "please scan", fileName, content), key == null ? UUID.randomUUID().toString() : key);
        return from;
    }

    /**
     * key serves as the S3 object key, as the mail messageId, and, prefixed with "n-", as the
     * outer notification's MessageId.
     */
    private void receive(MimeMessage message, String key) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        message.writeTo(raw);
        // The object has to be in the bucket before handleMessage runs, since the receipt action
        // tells the job where to fetch it.
        S3.putObject(b -> b.bucket(BUCKET).key(key), RequestBody.fromBytes(raw.toByteArray()));
        // Shaped like an SES receipt notification delivered through SNS: the inner JSON goes in as
        // a string in the outer Message field, not as a nested object.
        String inner = new JSONObject().put("notificationType", "Received")
                .put("mail", new JSONObject().put("messageId", key).put("source", message.getFrom()[0].toString()))
                .put("receipt", new JSONObject().put("action", new JSONObject().put("type", "S3").put("bucketName", BUCKET).put("objectKey", key)))
                .toString();
        sqsPollerJob.handleMessage(new JSONObject().put("Type", "Notification").put("MessageId", "n-" + key).put("Message", inner).toString());
    }

    private boolean exists(String key) {
        try {
            // headObject throws NoSuchKeyException for a missing key, which is turned into false;
            // other failures propagate.
            S3.headObject(b -> b.bucket(BUCKET).key(key));
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    private byte[] sampleDocx() throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("data/CalviTra Sample Scan Document.docx")) {
            return in.readAllBytes();
        }
    }

    private HttpResponse<String> upload(Browser browser, String html) throws Exception {
        // A nanoTime suffix keeps the boundary from occurring in the template HTML.
        String boundary = "----tpl" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"result.html\"\r\n"
                + "Content-Type: text/html\r\n\r\n" + html + "\r\n--" + boundary + "--\r\n";
        // The CSRF token is sent both as the _csrf query parameter and as the XSRF-TOKEN cookie,
        // because the multipart body carries no form field for it.
        return browser.client.send(HttpRequest.newBuilder(url("/systemAdmin/uploadTemplate?_csrf=" + browser.csrf))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).header("Cookie", "XSRF-TOKEN=" + browser.csrf)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
