/*
 * An immutable, serializable record of a logged-in user. It keeps the token the user logged in
 * with, display, distinguished and domain names, and an admin flag. All values are fixed by the
 * constructor.
 */
package ch.dunes.model.users;

import ch.dunes.vso.sdk.api.IUserToken;

import java.io.Serializable;

/**
 * A user logged in to the server, with the token it logged in with.
 */
public class VSOUser implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Serialized with the user. IUserToken extends Serializable, so any token stored here must be
     * serializable too.
     */
    private final IUserToken inputUserToken;
    private final String displayName;
    /**
     * VSOInternalUser passes null for this field and domainName, with admin rights true.
     */
    private final String distinguishedName;
    private final String domainName;
    private final boolean adminRights;

    public VSOUser(IUserToken inputUserToken, String displayName, String distinguishedName, String domainName,
            boolean adminRights) {
        this.inputUserToken = inputUserToken;
        this.displayName = displayName;
        this.distinguishedName = distinguishedName;
        this.domainName = domainName;
        this.adminRights = adminRights;
    }

    public IUserToken getInputUserToken() {
        return inputUserToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public String getDomainName() {
        return domainName;
    }

    public boolean hasAdminRights() {
        return adminRights;
    }
}
