package com.vmware.o11n.model.support;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;

import java.io.Serializable;

/**
 * The user a workflow runs as, with the session and client that started it.
 */
public class WorkflowExecutionSecurityContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IUserToken runAsUser;
    private final String sessionId;
    private final String clientId;

    private WorkflowExecutionSecurityContext(IUserToken runAsUser, String sessionId, String clientId) {
        this.runAsUser = runAsUser;
        this.sessionId = sessionId;
        this.clientId = clientId;
    }

    /**
     * A context running as the user; the session is the user's own when the token has one, else
     * the original's. The client is the original's (none without original).
     */
    public static WorkflowExecutionSecurityContext createNew(WorkflowExecutionSecurityContext original, IUserToken runAsUser) {
        String sessionId = original != null ? original.getSessionId() : null;
        if (runAsUser instanceof IVcoUserToken && ((IVcoUserToken) runAsUser).getSessionId() != null) {
            sessionId = ((IVcoUserToken) runAsUser).getSessionId();
        }
        return new WorkflowExecutionSecurityContext(runAsUser, sessionId, original != null ? original.getClientId() : null);
    }

    public IUserToken getRunAsUser() {
        return runAsUser;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getClientId() {
        return clientId;
    }
}
