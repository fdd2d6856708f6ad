/*
 * An immutable, serializable record of a session id, client id and user name. The constructor sets
 * all three once and the getters only read them back. Any of them may be null, since nothing
 * checks them.
 */
package com.vmware.o11n.security.context;

import java.io.Serializable;

/**
 * The session, client and user a change notification is sent for.
 */
public class JMSSessionContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sessionId;
    private final String clientId;
    private final String userName;

    public JMSSessionContext(String sessionId, String clientId, String userName) {
        this.sessionId = sessionId;
        this.clientId = clientId;
        this.userName = userName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUserName() {
        return userName;
    }
}
