// Stand-in for the host's authentication provider check: tells whether a delegated user token is still valid.
package com.vmware.o11n.security.auth;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public interface ITokenValidationProvider {
    /**
     * False (or Spring Security's BadCredentialsException) when the provider rejects the token.
     */
    boolean validate(DelegatableUserToken<? extends IUserToken> token, Collection<? extends GrantedAuthority> authorities);
}
