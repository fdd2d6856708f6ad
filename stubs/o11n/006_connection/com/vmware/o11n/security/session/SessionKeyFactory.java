// Stand-in for the server's session key factory (security host service): declares the member the tree calls; the host implements it.
package com.vmware.o11n.security.session;

import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

public interface SessionKeyFactory {
    Object createPrincipalKey(IUserToken user, AccessPointType accessType);
}
