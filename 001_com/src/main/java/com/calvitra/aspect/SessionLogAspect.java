/*
 * Keeps a CustomSessionRegistry in step with the session lifecycle and logs login, logout and
 * timeout per user. After createSession returns, the current HTTP session ID is registered against
 * the username. Before Spring Security removes session information, the session is marked logged
 * out if known and then removed. After the timeout listener runs, a timeout is logged unless the
 * session carries the logged-out mark, which is how the two endings are told apart.
 */
package com.calvitra.aspect;

import com.calvitra.cache.CustomSessionRegistry;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class SessionLogAspect {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionLogAspect.class);
    private final CustomSessionRegistry customSessionRegistry;

    @Autowired
    public SessionLogAspect(CustomSessionRegistry customSessionRegistry) {
        this.customSessionRegistry = customSessionRegistry;
    }

    /**
     * Runs only when createSession returns normally, so a call that throws registers nothing.
     */
    @AfterReturning(pointcut = "execution(* com.calvitra.service.AuthenticationService.createSession(..))")
    public void logSessionAfterCreateSession(JoinPoint joinPoint) {
        // The username is the first String argument of createSession, or null if there is none.
        String username = getUsernameFromArgs(joinPoint);
        String sessionId = getSessionId();
        // With no existing session there is nothing to register, so only a warning is logged.
        if (sessionId == null) {
            LOGGER.warn("No session ID available for user: {}", username);
            return;
        }
        customSessionRegistry.registerSession(sessionId, username);
        LOGGER.info("User: {} - Session ID: {} - New session registered after login.", username, sessionId);
    }

    @Before("execution(* org.springframework.security.core.session.SessionRegistry.removeSessionInformation(..))")
    public void logBeforeRemoveSessionInformation(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        // Assumes the first argument of removeSessionInformation is the session ID String.
        String sessionId = (String) args[0];
        String username = customSessionRegistry.getUsernameForSession(sessionId);
        if (username != null) {
            LOGGER.info("User: {} - Session ID: {} - User logged out.", username, sessionId);
            customSessionRegistry.markSessionLoggedOut(sessionId);
        }
        // Removal happens whether or not a username was recorded for the session.
        customSessionRegistry.removeSession(sessionId);
    }

    @After("execution(* com.calvitra.SessionTimeoutListener.sessionDestroyed(..))")
    public void logSessionTimeout(JoinPoint joinPoint) {
        HttpSessionEvent event = (HttpSessionEvent) joinPoint.getArgs()[0];
        HttpSession session = event.getSession();
        if (session == null) {
            LOGGER.warn("Session event does not have a valid session.");
            return;
        }
        String sessionId = session.getId();
        if (customSessionRegistry.isSessionLoggedOut(sessionId)) {
            return; // Skip if already logged out
        }
        // Sessions never registered produce no timeout line.
        String username = customSessionRegistry.getUsernameForSession(sessionId);
        if (username != null) {
            LOGGER.info("User: {} - Session ID: {} - Session has timed out.", username, sessionId);
        }
    }

    // Helper method to retrieve the session ID from the current request context
    private String getSessionId() {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            // getSession(false) returns null instead of creating a new session.
            HttpSession session = requestAttributes.getRequest().getSession(false);
            return session != null ? session.getId() : null;
        }
        return null;
    }

    // Helper method to extract the username from method arguments
    private String getUsernameFromArgs(JoinPoint joinPoint) {
        for (Object arg : joinPoint.getArgs()) {
            if (arg instanceof String) {
                return (String) arg;
            }
        }
        return null;
    }
}
