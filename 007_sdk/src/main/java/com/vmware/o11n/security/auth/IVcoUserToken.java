package com.vmware.o11n.security.auth;

import ch.dunes.model.users.VSOUser;
import ch.dunes.vso.sdk.api.IUserToken;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * The token of an authenticated user session.
 */
public interface IVcoUserToken extends IUserToken {
    String getSessionId();

    String getTenant();

    /** The authentication provider's own token for the user. */
    Object getToken();

    VSOUser getVcoUser();

    Collection<? extends GrantedAuthority> getAuthorities();
}
