package com.vmware.o11n.service.event;

import org.springframework.context.ApplicationEvent;

/**
 * The node may start running workflows: plug-ins are installed and the authentication provider is connected.
 */
public class ServerReadyToStartEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    public ServerReadyToStartEvent(Object source) {
        super(source);
    }
}
