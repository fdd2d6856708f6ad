// Stand-in for the server's session manager (security host service): declares the members the tree calls; the host implements it.
package com.vmware.o11n.security.session;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;

public interface ISessionManager {
    boolean areEquivalent(IUserToken user, IVcoUserToken sessionToken);

    IVcoUserToken loadTokenForSession(String sessionId);

    DelegatableUserToken<? extends IUserToken> delegateTokenFor(String sessionId);

    void forceUserSessionRelease(String sessionId);
}
