/*
 * Adds a test mode to the SAML web SSO filter. When the session carries the "saml_test_config"
 * attribute, the incoming SAML response skips normal processing and goes to a test handler; by
 * default that handler clears the test markers and redirects to a success URL. Otherwise the
 * parent filter authenticates as usual. The filter and its default handler share one
 * session-backed authentication request repository, so the handler can drop the pending request.
 * I/O and servlet errors from either path become Saml2AuthenticationException, which sends them
 * through the filter's normal failure handling.
 */
package com.calvitra.security.saml;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;
import org.springframework.security.saml2.provider.service.web.HttpSessionSaml2AuthenticationRequestRepository;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationRequestRepository;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.util.Assert;

public class CustomSaml2WebSsoAuthenticationFilter extends Saml2WebSsoAuthenticationFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomSaml2WebSsoAuthenticationFilter.class);

    /**
     * Only the presence of this session attribute matters; any non-null value switches the request
     * into test mode, and the value is never read here.
     */
    private static final String TEST_CONFIG_ATTRIBUTE = "saml_test_config";

    private static final String DEFAULT_TEST_SUCCESS_URL = "/login/samlTestSuccess";

    /**
     * Read by the default handler when it redirects, so changing it via setTestSuccessUrl affects
     * later test logins.
     */
    private String testSuccessUrl = DEFAULT_TEST_SUCCESS_URL;

    private TestAuthenticationHandler testAuthenticationHandler;

    /**
     * One instance per filter, shared between the parent and the default test handler.
     */
    private Saml2AuthenticationRequestRepository<AbstractSaml2AuthenticationRequest> authenticationRequestRepository =
        new HttpSessionSaml2AuthenticationRequestRepository();

    public CustomSaml2WebSsoAuthenticationFilter(AuthenticationConverter authenticationConverter) {
        super(authenticationConverter);
        this.testAuthenticationHandler = new DefaultTestAuthenticationHandler();
        // Registers the same instance with the parent, so the parent filter and the test handler
        // read and remove the pending request through one object.
        super.setAuthenticationRequestRepository(authenticationRequestRepository);
    }

    /**
     * Handles both test and normal SAML authentication based on session attributes.
     */
    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
        throws AuthenticationException {
        try {
            if (isTestAuthentication(request)) {
                LOGGER.info("Test SAML authentication detected, processing with test handler");
                // The default handler returns null after redirecting. A null result tells the
                // parent processing filter that authentication is not complete, so no success
                // handler runs and the redirect already sent stands.
                return testAuthenticationHandler.handleTestAuthentication(request, response);
            } else {
                return super.attemptAuthentication(request, response);
            }
        } catch (IOException | ServletException e) {
            LOGGER.error("Error during SAML authentication process", e);
            // Uses the error code "internal_validation_error" with the cause's message. As an
            // AuthenticationException, it reaches the configured failure handler instead of
            // escaping as a servlet error.
            Saml2Error saml2Error = new Saml2Error(
                "internal_validation_error",
                "Error during SAML authentication: " + e.getMessage()
            );
            throw new Saml2AuthenticationException(saml2Error);
        }
    }

    // Allows configuring the URL where a user will be redirected after successful test authentication.
    public void setTestSuccessUrl(String testSuccessUrl) {
        // Null, empty or whitespace-only values throw IllegalArgumentException and leave the
        // current URL in place.
        Assert.hasText(testSuccessUrl, "Test success URL cannot be empty");
        this.testSuccessUrl = testSuccessUrl;
    }

    // Allows replacing the default test handler with a custom implementation.
    public void setTestAuthenticationHandler(TestAuthenticationHandler testAuthenticationHandler) {
        // A null handler is rejected, so the test branch always has a handler to call.
        Assert.notNull(testAuthenticationHandler, "Test authentication handler cannot be null");
        this.testAuthenticationHandler = testAuthenticationHandler;
    }

    // Determines if the current request is for a test authentication.
    protected boolean isTestAuthentication(HttpServletRequest request) {
        // getSession() creates a session when none exists, so this check can open one even on a
        // normal login.
        return request.getSession().getAttribute(TEST_CONFIG_ATTRIBUTE) != null;
    }

    // Strategy interface for handling test authentication. Implementations of this interface can
    // provide different behavior for test authentication scenarios.
    public interface TestAuthenticationHandler {
        // Handles test authentication and returns an Authentication object if successful.
        // Implementations should return null if authentication was unsuccessful
        // or if the user was redirected to a success/error page.
        Authentication handleTestAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException;

    }

    // Default implementation of TestAuthenticationHandler. Handles test authentication by
    // clearing the test state and then redirecting to the success page.
    private class DefaultTestAuthenticationHandler implements TestAuthenticationHandler {

        @Override
        public Authentication handleTestAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

            LOGGER.debug("Processing test authentication with default handler");

            try {
                // Test is complete, remove test configuration
                request.getSession().removeAttribute(TEST_CONFIG_ATTRIBUTE);
                // Discards the authentication request stored when the test login started, so it
                // cannot be matched against a later response.
                authenticationRequestRepository.removeAuthenticationRequest(request, response);

                response.sendRedirect(testSuccessUrl);
                return null;
            } catch (Exception e) {
                // Any failure, including runtime exceptions, is wrapped in ServletException, which
                // attemptAuthentication then converts to Saml2AuthenticationException.
                throw new ServletException("Error handling test SAML authentication", e);
            }
        }
    }
}
