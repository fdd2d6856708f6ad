/*
 * REST endpoints under /api/saml for trying out a SAML provider configuration. The initiate
 * endpoint checks the entity id, sign-on URL and certificate with ModernSAMLUtils, stores them in
 * the HTTP session and answers with the test login URL to redirect to. The error endpoint records
 * a failed result in the session and drops the stored configuration. Both answer with a JSON map
 * keyed by "success", plus "message" or "redirect".
 */
package com.calvitra.security.saml;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/saml")
public class SamlTestController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SamlTestController.class);
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";

    private final ModernSAMLUtils samlUtils;

    // Attributes for storing test information in session
    private static final String TEST_SESSION_ATTRIBUTE = "saml_test_config";
    /**
     * Written only by the error endpoint in this class, as a map with "success" false and an
     * "error" text.
     */
    private static final String TEST_RESULT_ATTRIBUTE = "saml_test_result";

    /**
     * Initiate SAML SSO test with provided configuration
     */
    @PostMapping("/test-sso/initiate")
    public ResponseEntity<Map<String, Object>> initiateTest(
            HttpServletRequest request,
            @RequestParam String entityId,
            @RequestParam String ssoUrl,
            @RequestParam String certificate) {

        Map<String, Object> response = new HashMap<>();
        
        try {
            // Validate the provided SAML parameters
            if (!samlUtils.validateSamlParameters(entityId, ssoUrl, certificate)) {
                // Validation failures give 400 with a fixed message; the specific reason appears
                // only in the server log.
                response.put(SUCCESS, false);
                response.put(MESSAGE, "Invalid SAML configuration parameters");
                return ResponseEntity.badRequest().body(response);
            }

            // Store test config in session
            Map<String, String> testConfig = new HashMap<>();
            testConfig.put("entityId", entityId);
            testConfig.put("ssoUrl", ssoUrl);
            testConfig.put("certificate", certificate);

            // Creates a session if none exists, so the stored test configuration is available to
            // the follow-up request in the same browser session.
            HttpSession session = request.getSession(true);
            session.setAttribute(TEST_SESSION_ATTRIBUTE, testConfig);

            // Get base URL dynamically
            String baseUrl = String.format("%s://%s:%s",
                    request.getScheme(),
                    request.getServerName(),
                    request.getServerPort());

            // Return the URL to redirect to the SAML test endpoint
            String redirectUrl = baseUrl + "/login/saml2/test-sso/default";

            response.put(SUCCESS, true);
            response.put("redirect", redirectUrl);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Any other error gives 500 and passes the exception message back to the caller.
            LOGGER.error("Error initiating SAML SSO test", e);
            response.put(SUCCESS, false);
            response.put(MESSAGE, "Error initiating SAML SSO test: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * Handle test SSO error
     */
    @GetMapping("/test-sso/error")
    public ResponseEntity<Map<String, Object>> testSsoError(
            HttpServletRequest request,
            @RequestParam(required = false) String error) {

        // getSession(false) does not create a session, so a request without one only gets the
        // response and nothing is recorded.
        HttpSession session = request.getSession(false);
        if (session != null) {
            Map<String, Object> testResult = new HashMap<>();
            testResult.put(SUCCESS, false);
            testResult.put("error", error != null ? error : "Unknown SAML authentication error");

            session.setAttribute(TEST_RESULT_ATTRIBUTE, testResult);
            // Removing the configuration means the submitted test parameters no longer sit in the
            // session after a failure.
            session.removeAttribute(TEST_SESSION_ATTRIBUTE);
        }

        Map<String, Object> response = new HashMap<>();
        response.put(SUCCESS, false);
        // The response falls back to "Unknown error" while the stored result uses a longer default
        // text, so the two can differ for the same request.
        response.put(MESSAGE, "SAML SSO test failed: " + (error != null ? error : "Unknown error"));
        // Every call answers 401, with or without an error parameter.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
    }

    /**
     * Spring injects the utilities through this constructor; they are the only dependency the
     * endpoints use.
     */
    public SamlTestController(final ModernSAMLUtils samlUtils) {
        this.samlUtils = samlUtils;
    }
}
