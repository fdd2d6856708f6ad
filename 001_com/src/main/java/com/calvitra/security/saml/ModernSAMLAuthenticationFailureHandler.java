/*
 * Turns a SAML login failure into a title and message stored in the HTTP session, then lets the
 * parent redirect to "/login/samlError". The exception type picks the text, and anything unmatched
 * gets a generic message, so the error page always finds both attributes after the redirect.
 */
package com.calvitra.security.saml;

import com.calvitra.exceptions.AccountMaxedException;
import com.calvitra.exceptions.LicenseExpiredException;
import com.calvitra.exceptions.NoRolesUserException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Component;

/**
 * Custom SAML authentication failure handler that stores an error title and message
 * in the session and redirects to the SAML error page
 */
@Component
public class ModernSAMLAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    private static final Logger log = LoggerFactory.getLogger(ModernSAMLAuthenticationFailureHandler.class);

    /**
     * Public session keys, shared with whatever renders the SAML error page after the redirect.
     */
    public static final String SAML_ERROR_TITLE = "samlErrorTitle";
    public static final String SAML_ERROR_MESSAGE = "samlErrorMessage";

    public ModernSAMLAuthenticationFailureHandler() {
        // The parent redirects every failure here.
        setDefaultFailureUrl("/login/samlError");
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request,
                                      HttpServletResponse response,
                                      AuthenticationException exception)
                                      throws IOException, ServletException {

        log.error("SAML authentication failure", exception);

        // getSession() creates a session when needed, so the attributes survive the redirect even
        // if none existed before.
        HttpSession session = request.getSession();

        // Map exceptions to error messages
        if (exception instanceof AccountMaxedException) {
            // Types are checked in order and only the first match sets the attributes; the order
            // matters only where one of these types extends another.
            session.setAttribute(SAML_ERROR_TITLE, "No Available Licenses");
            session.setAttribute(SAML_ERROR_MESSAGE,
                "Your VT Writer account cannot be activated. There are no available licenses.");
        } else if (exception instanceof NoRolesUserException) {
            session.setAttribute(SAML_ERROR_TITLE, "User Not Activated");
            session.setAttribute(SAML_ERROR_MESSAGE, "Your user has not been activated.");
        } else if (exception instanceof UsernameNotFoundException) {
            session.setAttribute(SAML_ERROR_TITLE, "User Not Found");
            session.setAttribute(SAML_ERROR_MESSAGE, "Your user cannot be found on our system.");
        } else if (exception instanceof LicenseExpiredException) {
            session.setAttribute(SAML_ERROR_TITLE, "Writer License Expired");
            session.setAttribute(SAML_ERROR_MESSAGE, "Your license has expired.");
        } else if (exception instanceof AuthenticationServiceException) {
            // Handle special case for SAML details errors
            log.error("SAML authentication service exception", exception.getCause());
            // The cause's message is preferred when present. For example, a cause with the message
            // "bad cert" gives: There is a problem with the Single Sign On configuration: "bad
            // cert".
            session.setAttribute(SAML_ERROR_TITLE, "SAML Details Error");
            session.setAttribute(SAML_ERROR_MESSAGE,
                "There is a problem with the Single Sign On configuration: \"" +
                (exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()) + "\"");
        } else {
            session.setAttribute(SAML_ERROR_TITLE, "Authentication Failed");
            // Catch-all that includes the raw exception message, so any exception type not listed
            // above still produces a readable message.
            session.setAttribute(SAML_ERROR_MESSAGE, "Authentication failed: " + exception.getMessage());
        }

        // Proceed with standard failure handling
        super.onAuthenticationFailure(request, response, exception);
    }
}
