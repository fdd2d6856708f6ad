/*
 * Exposes one Spring SessionRegistry through static methods, so callers without injection can
 * list, check and expire sessions by username. The registry reaches the static field through an
 * autowired setter, so static calls made before the bean is wired hit a null field and throw
 * NullPointerException. Every method locks on the registry object, so listing and expiring don't
 * interleave across these methods. The locks are reentrant, which lets expireUserSessions call
 * getAllSessions and debugSessions while already holding the lock.
 */
package com.calvitra.session;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

@Component
@Qualifier("VTSessionManager")
public class SessionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionManager.class);
    /**
     * Set once by setMySessReg; every static method reads and locks on this instance.
     */
    public static SessionRegistry theSessionRegistry;

    @Autowired
    public void setMySessReg(SessionRegistry sessionRegistry) {
        theSessionRegistry = sessionRegistry;
    }

    public static List<SessionInformation> getAllSessions(String user) {
        synchronized (theSessionRegistry) {
            // Match ignores case, and principals whose username resolves to null never match
            // because equalsIgnoreCase(null) is false.
            List<Object> principals = theSessionRegistry.getAllPrincipals().stream().filter(p -> user.equalsIgnoreCase(getPrincipalUsername(p))).collect(Collectors.toList());

            return principals.stream()
                    .flatMap(p -> theSessionRegistry.getAllSessions(p, false).stream())
                    .collect(Collectors.toList());
        }
    }

    public static boolean isSessionExpired(String sessionId) {
        synchronized (theSessionRegistry) {
            // An unknown session id has no SessionInformation and counts as not expired.
            return Optional.ofNullable(theSessionRegistry.getSessionInformation(sessionId))
                    .map(SessionInformation::isExpired)
                    .orElse(false);
        }
    }

    public static void expireUserSessions(String user) {
        synchronized (theSessionRegistry) {
            debugSessions(theSessionRegistry, "Session before expire : ");

            // expireNow only marks each session; the sessions stay in the registry until they are
            // removed.
            getAllSessions(user).forEach(SessionInformation::expireNow);

            debugSessions(theSessionRegistry, "Session after expire : ");
        }
    }

    public static void expireAllSessions() {
        synchronized (theSessionRegistry) {
            // Covers every principal, but only their non-expired sessions are expired and logged.
            theSessionRegistry.getAllPrincipals().forEach(p -> {
                theSessionRegistry.getAllSessions(p, false).forEach(s -> {
                    s.expireNow();
                    LOGGER.info("Session expired for User {} session: {}", p, s.getSessionId());
                });
            });
        }
    }

    /**
     * Returns null for any principal that is neither a Spring User nor a String.
     */
    public static String getPrincipalUsername(Object principal) {
        String username = null;
        if (principal instanceof User) {
            username = ((User) principal).getUsername();
        } else if (principal instanceof String) {
            username = (String) principal;
        }
        return username;
    }

    public static void debugSessions(SessionRegistry sessReg, String msg) {
        // Locks theSessionRegistry rather than the sessReg argument, even when the two differ.
        synchronized (theSessionRegistry) {
            LOGGER.info("SessionRegistry #{} - {}", sessReg.hashCode(), msg);
            sessReg.getAllPrincipals().forEach(p -> sessReg.getAllSessions(p, false).forEach(s -> LOGGER.info("User {} session: {}", p, s.getSessionId())));
            LOGGER.info("\n");
        }
    }

    /**
     * toString returns the stored key, so a constant can be used wherever a session attribute name
     * string is expected.
     */
    public enum VTSessionAttr {
        UPGRADE_PLAN ("marketingUpgradePlan");

        private String name;

        VTSessionAttr(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

    }
}
