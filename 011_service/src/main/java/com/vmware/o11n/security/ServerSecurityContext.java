package com.vmware.o11n.security;

import com.vmware.o11n.model.support.SecurityContext;
import com.vmware.o11n.security.auth.IVcoUserToken;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The security context of the current call on the server: the logged-in user's token, the
 * session, whether the call is internal, and a cache of which LDAP element applies to which user.
 */
public class ServerSecurityContext {
    private final IVcoUserToken userToken;
    private final String sessionId;
    private final String clientId;
    private final boolean internal;
    private final Object caller;
    /** "namespace|user DN" -> applicable */
    private final Map<String, Boolean> applicabilityCache;

    /**
     * @param caller the remote caller the context was built for, or null
     */
    public ServerSecurityContext(SecurityContext context, IVcoUserToken userToken, Object caller) {
        this.userToken = userToken;
        this.sessionId = context.getSessionId();
        this.clientId = context.getClientId();
        this.internal = context.isInternal();
        this.caller = caller;
        this.applicabilityCache = new ConcurrentHashMap<String, Boolean>();
    }

    /**
     * The same call acting for another user; the applicability cache is shared, its keys name the
     * user.
     */
    public ServerSecurityContext(ServerSecurityContext context, IVcoUserToken userToken) {
        this.userToken = userToken;
        this.sessionId = context.sessionId;
        this.clientId = context.clientId;
        this.internal = context.internal;
        this.caller = context.caller;
        this.applicabilityCache = context.applicabilityCache;
    }

    public IVcoUserToken getUserToken() {
        return userToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isInternal() {
        return internal;
    }

    /**
     * Null when not known yet.
     */
    public Boolean getCachedAccessRightsApplicabilityResult(String ldapNamespace, String userDn) {
        return applicabilityCache.get(ldapNamespace + "|" + userDn);
    }

    public void putAccessRightsApplicable(String ldapNamespace, String userDn, boolean applicable) {
        applicabilityCache.put(ldapNamespace + "|" + userDn, applicable);
    }
}
