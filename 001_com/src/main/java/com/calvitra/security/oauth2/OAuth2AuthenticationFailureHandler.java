/*
 * Turns a failed OAuth2 login into a redirect back to the login page and logs the failure. When
 * the exception is an OAuth2AuthenticationException, the provider's error code goes into the
 * redirect; otherwise a fixed fallback code does. Only the parent's redirect strategy is used, so
 * any default failure URL configured on the parent is never consulted.
 */
package com.calvitra.security.oauth2;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Component;

/**
 * Handles OAuth2 authentication failures
 */
@Component
public class OAuth2AuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    private static final Logger log = LoggerFactory.getLogger(OAuth2AuthenticationFailureHandler.class);

    @Override
    public void onAuthenticationFailure(HttpServletRequest request,
                                      HttpServletResponse response,
                                      AuthenticationException exception)
                                      throws IOException, ServletException {

        // Fallback for every non-OAuth2 exception; for example, a BadCredentialsException produces
        // the redirect "/login?error=oauth2&message=authentication_failed".
        String errorCode = "authentication_failed";

        // Extract more specific error information if available
        if (exception instanceof OAuth2AuthenticationException oauthException) {
            // The code comes from the OAuth2Error carried by the exception and is appended to the
            // redirect URL unchanged.
            errorCode = oauthException.getError().getErrorCode();
            log.error("OAuth2 authentication failed with error: {}", errorCode, exception);
        } else {
            log.error("OAuth2 authentication failed", exception);
        }

        // Redirect to login page with error parameter
        getRedirectStrategy().sendRedirect(
            request,
            response,
            "/login?error=oauth2&message=" + errorCode
        );
    }
}
