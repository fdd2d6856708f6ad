/*
 * On logout, redirects to /login/logout. Add-in sessions are flagged in the query string, and
 * other sessions are dropped from the shared SessionRegistry.
 */
package com.calvitra.config;

import com.calvitra.utils.AddInUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class LogoutHandlerImpl implements LogoutHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogoutHandlerImpl.class);
    private final SessionRegistry sessionRegistry;

    public LogoutHandlerImpl(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // The add-in result is unboxed below, so it must be non-null.
        Boolean fromAddIn = AddInUtils.determineIfSessionFromAddIn(request);
        String newURL = "/login/logout";
        if (fromAddIn) {
            newURL = newURL + "?add-in-session=true";
        } else {
            // false keeps a session from being created just to remove it; add-in sessions stay
            // registered.
            HttpSession session = request.getSession(false);
            if (session != null) {
                sessionRegistry.removeSessionInformation(session.getId());
            }
        }
        response.setStatus(301);
        try {
            response.sendRedirect(newURL);
        } catch (IOException e) {
            // logout cannot throw checked exceptions, so a failed redirect is only logged.
            LOGGER.error(e.getMessage(), e);
        }
    }

}
