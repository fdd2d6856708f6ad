/*
 * Finds the current user, first from the Spring Security context by email and otherwise from an
 * thread-local that callers set on worker threads. getSessionUser tries both sources,
 * while getSessionUserWithoutCache uses only the security context.
 */
package com.calvitra.service;

import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class CurrentSession implements SessionDetails, Serializable {

    private final static Logger LOGGER = LoggerFactory.getLogger(CurrentSession.class);

    private final UserStore userStore;
    
    // ThreadLocal to maintain user context across async boundaries
    private static final ThreadLocal<User> THREAD_LOCAL_USER = new ThreadLocal<>();
    
    /**
     * Threads created after this call do not copy the value, and pooled threads keep whatever
     * value they hold until clearCurrentThreadUser runs on them.
     */
    public static void setCurrentThreadUser(User user) {
        THREAD_LOCAL_USER.set(user);
    }
    
    public static void clearCurrentThreadUser() {
        THREAD_LOCAL_USER.remove();
    }
    
    public static User getCurrentThreadUser() {
        return THREAD_LOCAL_USER.get();
    }

    @Override
    public User getSessionUser() {
        // First try to get user from Spring Security context
        User user = getCurrentUserFromSession();
        
        // If no user found (e.g., in async context), try ThreadLocal
        if (user == null) {
            user = THREAD_LOCAL_USER.get();
            if (user != null) {
                LOGGER.debug("User retrieved from ThreadLocal: {}", user.getUserEmail());
            }
        }
        
        return user;
    }
    
    private User getCurrentUserFromSession() {
        try {
            // A missing, unauthenticated or anonymous-token authentication returns null before any
            // store lookup.
            if (!isAuthenticated()) {
                return null;
            }

            Authentication auth = getSessionAuthentication();
            if (isUserAnonymousUser(auth)) {
                return null;
            }

            // Any exception from the lookup is logged and turned into null, so callers never see
            // it and getSessionUser falls back to the thread-local.
            return userStore.findByUserEmailIgnoreCase(getEmailFromAuthentication(auth));
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return null;
        }
    }

    private boolean isAuthenticated() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.isAuthenticated() && !(auth instanceof AnonymousAuthenticationToken);
    }

    private String getEmailFromAuthentication(Authentication auth) {
        Object details = auth.getDetails();
        // Map details use the "email" key if present and otherwise "emailAddress"; any other kind
        // of details falls back to the authentication name.
        if (details instanceof Map<?, ?> detailsMap) {
            return detailsMap.containsKey("email") ? (String) detailsMap.get("email") : (String) detailsMap.get("emailAddress");
        } else {
            return auth.getName();
        }
    }

    private boolean isUserAnonymousUser(Authentication auth) {
        return auth.getPrincipal().equals("anonymousUser");
    }

    private Authentication getSessionAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    @Override
    public User getSessionUserWithoutCache() {
        // Never falls back to the thread-local, so it returns null on threads without a security
        // context.
        return getCurrentUserFromSession();
    }

    public CurrentSession(final UserStore userStore) {
        this.userStore = userStore;
    }
}
