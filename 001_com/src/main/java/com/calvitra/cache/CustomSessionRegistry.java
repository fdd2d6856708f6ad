/*
 * Keeps a thread-safe in-memory map from session id to its user name and logged-out flag. Callers
 * register a session, may mark it logged out, query it by id and remove it. Every query treats an
 * unknown id as absent rather than failing.
 */
package com.calvitra.cache;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Keeps track of sessions, the user name of each and whether
 * the user of a session is in the process of being logged out.
 */
@Component
public class CustomSessionRegistry {
    private final ConcurrentHashMap< String, SessionInfo >
            sessionMap = new ConcurrentHashMap<>();

    public void registerSession( final String sessionId, final String username ) {
        // Registering an id that already exists replaces its entry and resets the logged-out flag
        // to false.
        sessionMap.put( sessionId, new SessionInfo( username, false ) );
    }

    public void markSessionLoggedOut( final String sessionId ) {
        // Unknown ids are ignored, so marking a session never creates an entry.
        final SessionInfo info = sessionMap.get( sessionId );
        if ( info != null ) {
            info.setLoggedOut( true );
        }
    }

    public void removeSession( final String sessionId ) {
        sessionMap.remove( sessionId );
    }

    public  String getUsernameForSession( final String sessionId ) {
        final SessionInfo info = sessionMap.get( sessionId );
        // Returns null both for an unknown id and for a session registered with a null user name.
        return info != null
                ? info.getUsername()
                : null;
    }

    public boolean isSessionLoggedOut( final String sessionId ) {
        final SessionInfo info = sessionMap.get( sessionId );
        // A session that is unknown or already removed reports false, as not logged out.
        return info != null && info.isLoggedOut();
    }

    private static class SessionInfo {
        private final String username;
        private volatile boolean isLoggedOut;

        public SessionInfo( final String username, final boolean isLoggedOut ) {
            this.username = username;
            this.isLoggedOut = isLoggedOut;
        }

        public boolean isLoggedOut() {
            return isLoggedOut;
        }

        public void setLoggedOut( final boolean loggedOut ) {
            isLoggedOut = loggedOut;
        }

        public String getUsername() {
            return username;
        }
    }
}
