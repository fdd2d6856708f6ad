// Stand-in for the host's credential checker: no authentication provider here, so every login is refused.
package com.vmware.o11n.service.support;

import ch.dunes.vso.sdk.api.IUserToken;

import org.springframework.security.authentication.AuthenticationServiceException;

public class AuthenticationHelper {
    public void authenticateUser(IUserToken user) {
        throw new AuthenticationServiceException("No authentication provider available for " + user.getPrincipal());
    }
}
