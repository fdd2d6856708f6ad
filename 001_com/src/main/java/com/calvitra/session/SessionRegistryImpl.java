/*
 * Extends Spring's session registry so that each user email keeps one active non-add-in session.
 * When such a domain User registers, the sessions already mapped to that email are expired before
 * the new one is recorded. A side map from session id to email mirrors these registrations and is
 * cleared on removal.
 */
package com.calvitra.session;

import com.calvitra.domain.User;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class SessionRegistryImpl extends org.springframework.security.core.session.SessionRegistryImpl {

    /**
     * Holds only sessions whose principal is a domain User with isAddInLogin false.
     */
    private final Map<String, String> sessionMap = new ConcurrentHashMap<>();

    @Override
    public void registerNewSession(String sessionId, Object principal) {
        if (principal instanceof User user && !user.isAddInLogin()) {
            // Runs before the put, so the session being registered is not expired by its own
            // login.
            expireSessionFromUser(user.getUserEmail());
            sessionMap.put(sessionId, user.getUserEmail());
        }
        super.registerNewSession(sessionId, principal);
    }

    @Override
    public void removeSessionInformation(String sessionId) {
        sessionMap.remove(sessionId);
        super.removeSessionInformation(sessionId);
    }

    public void expireSessionFromUser(String userEmail) {
        sessionMap.entrySet().stream()
                .filter(entry -> entry.getValue().equals(userEmail))
                .forEach(entry -> getSessionInformation(entry.getKey()).expireNow());
    }
}
