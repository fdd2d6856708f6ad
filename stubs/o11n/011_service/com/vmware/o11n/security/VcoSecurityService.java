// Stand-in for the host's authentication and session service: logs users in and opens, forks, delegates and closes their sessions.
package com.vmware.o11n.security;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;

public interface VcoSecurityService {
    /**
     * Checks the credentials (Spring Security exceptions when refused); with openSession the
     * returned token carries a new session id.
     */
    IVcoUserToken authenticate(IUserToken token, boolean openSession);

    IVcoUserToken loadTokenForSession(String sessionId);

    IVcoUserToken forkSession(String sessionId);

    void invalidateUserSession(String sessionId, String reason);

    DelegatableUserToken<? extends IUserToken> delegateTokenFor(String sessionId);

    void createDelegatableToken(String sessionId, Object token);
}
