package ch.dunes.login;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 * A user token another component may act with on behalf of the user.
 */
public interface DelegatableUserToken<T extends IUserToken> {
    String getId();
}
