/*
 * Keeps sessions in a per-instance map under ids s-1, s-2 and so on, drawn from one counter, so an
 * id depends on how many sessions this instance has opened. authenticate and forkSession each open
 * a fresh session for the principal; loadTokenForSession and invalidateUserSession read and remove
 * map entries. The calls list records authenticate, forkSession, invalidateUserSession and
 * createDelegatableToken, but not the lookups.
 */
package com.vmware.o11n.service;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.model.users.VSOUser;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;

/**
 * Test double of the host's security service: "secret" is every user's password; sessions are
 * numbered; every call is recorded.
 */
public class TestSecurityService implements VcoSecurityService {
    /**
     * Public and mutable so a test can clear it before the step it checks and compare its
     * toString.
     */
    public final List<String> calls = new ArrayList<String>();
    private final Map<String, IVcoUserToken> sessions = new HashMap<String, IVcoUserToken>();
    private int nextSession = 1;

    @Override
    public IVcoUserToken authenticate(IUserToken token, boolean openSession) {
        calls.add("authenticate " + token.getPrincipal());
        // Only a plain UserToken has its password compared; any other token type opens a session
        // unchecked. The call is recorded before the check, so a refused login still shows in
        // calls.
        if (token instanceof ch.dunes.util.UserToken && !"secret".equals(new String(((ch.dunes.util.UserToken) token).getPassword()))) {
            throw new BadCredentialsException("wrong password");
        }
        return open(String.valueOf(token.getPrincipal()));
    }

    @Override
    public IVcoUserToken loadTokenForSession(String sessionId) {
        // Null for an id never opened or already invalidated.
        return sessions.get(sessionId);
    }

    @Override
    public IVcoUserToken forkSession(String sessionId) {
        calls.add("fork " + sessionId);
        // Opens a new session with a new id for the same principal; the forked session itself
        // stays open.
        return open(String.valueOf(sessions.get(sessionId).getPrincipal()));
    }

    @Override
    public void invalidateUserSession(String sessionId, String reason) {
        calls.add("invalidate " + sessionId);
        sessions.remove(sessionId);
    }

    @Override
    public DelegatableUserToken<? extends IUserToken> delegateTokenFor(String sessionId) {
        return null;
    }

    @Override
    public void createDelegatableToken(String sessionId, Object token) {
        // Only records the call; nothing is stored.
        calls.add("delegate " + sessionId);
    }

    private IVcoUserToken open(final String user) {
        // Post-increment, so the first session is s-1 and the counter then reads 2.
        final String sessionId = "s-" + nextSession++;
        IVcoUserToken token = new IVcoUserToken() {
            private static final long serialVersionUID = 1L;

            public Object getPrincipal() {
                return user;
            }

            public String getSessionId() {
                return sessionId;
            }

            public String getTenant() {
                return null;
            }

            public Object getToken() {
                return sessionId;
            }

            public VSOUser getVcoUser() {
                return new VSOUser(this, user, "CN=" + user, "demo", false);
            }

            public Collection<? extends GrantedAuthority> getAuthorities() {
                return Collections.emptyList();
            }
        };
        sessions.put(sessionId, token);
        return token;
    }
}
