/*
 * Turns a failed SAML sign-in into a title and message stored in the HTTP session, then lets the
 * parent handler send the browser to /login/samlError. The exception's type picks the text. Any
 * type not listed sets nothing, so values left by an earlier failure in the same session stay in
 * place.
 */
package com.calvitra.domain;

import com.calvitra.exceptions.AccountMaxedException;
import com.calvitra.exceptions.LicenseExpiredException;
import com.calvitra.exceptions.NoRolesUserException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Component
public class VTSamlAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {
    /**
     * Session attribute names under which the chosen title and message are stored.
     */
    public static final String SAML_ERROR_TITLE = "samlErrorTitle";
    public static final String SAML_ERROR_MESSAGE = "samlErrorMessage";

    public VTSamlAuthenticationFailureHandler() {
        super();
        // Target used by the parent class once this handler has filled the session.
        setDefaultFailureUrl("/login/samlError");
    }

    @Override
    public void onAuthenticationFailure( HttpServletRequest request,
            HttpServletResponse response,
            AuthenticationException exception)
            throws IOException, ServletException {
        // getSession() creates a session when none exists, so the attributes always have somewhere
        // to be stored.
        HttpSession session = request.getSession();

        // The checks run in order and the first matching type wins, so an exception that is a
        // subclass of more than one listed type gets the earliest message.
        if(exception instanceof AccountMaxedException ) {
            session.setAttribute(SAML_ERROR_TITLE, "No Available Licenses");
            session.setAttribute(SAML_ERROR_MESSAGE, "Your VT Writer account cannot be activated. There are no available licenses.");
        } else if(exception instanceof NoRolesUserException) {
            session.setAttribute(SAML_ERROR_TITLE, "User Not Activated");
            session.setAttribute(SAML_ERROR_MESSAGE, "Your user has not been activated.");
        }  else if(exception instanceof UsernameNotFoundException) {
            session.setAttribute(SAML_ERROR_TITLE, "User Not Found");
            session.setAttribute(SAML_ERROR_MESSAGE, "Your user cannot be found on our system.");
        }  else if(exception instanceof LicenseExpiredException ) {
            session.setAttribute(SAML_ERROR_TITLE, "Writer License Expired");
            session.setAttribute(SAML_ERROR_MESSAGE, "Your license has expired.");
        }  else if(exception instanceof AuthenticationServiceException ) {
            // The cause's message (or the exception's own when there is no cause) is both logged
            // and quoted inside the user-facing text.
            Throwable detail = exception.getCause() != null ? exception.getCause() : exception;
            logger.error(detail.getMessage());
            session.setAttribute(SAML_ERROR_TITLE, "SAML Details Error");
            session.setAttribute(SAML_ERROR_MESSAGE, "There is a problem with the Single Sign On configuration: \"" + detail.getMessage() + "\"");
        }

        // Called last so the attributes are already in the session when the parent redirects.
        super.onAuthenticationFailure(request, response, exception);
    }

}
