package com.vmware.o11n.model.support;

import java.io.Serializable;

/**
 * Where a call comes from: the client, its session, and whether it is internal (made by the
 * server itself).
 */
public class SecurityContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clientId;
    private String sessionId;
    private boolean internal;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
