/*
 * Spring application event carrying only its source, so listeners react to its type alone.
 */
package com.vmware.o11n.service.event;

import org.springframework.context.ApplicationEvent;

/**
 * The server's authentication provider answered.
 */
public class AuthenticationProviderConnected extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    public AuthenticationProviderConnected(Object source) {
        super(source);
    }
}
