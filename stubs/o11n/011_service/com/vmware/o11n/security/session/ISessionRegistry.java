// Stand-in for the host's session registry: lists the open sessions and their user tokens.
package com.vmware.o11n.security.session;

import com.vmware.o11n.security.auth.IVcoUserToken;

import java.util.List;

public interface ISessionRegistry {
    List<String> listAllSessions();

    IVcoUserToken loadTokenFor(String sessionId, boolean touch);
}
