package ch.dunes.model.users;

import ch.dunes.vso.sdk.api.IUserToken;

/**
 * The server itself acting as a user: it may call only locally and is not subject to access
 * rights.
 */
public class VSOInternalUser extends VSOUser {
    private static final long serialVersionUID = 1L;

    public VSOInternalUser(IUserToken inputUserToken, String displayName) {
        super(inputUserToken, displayName, null, null, true);
    }
}
