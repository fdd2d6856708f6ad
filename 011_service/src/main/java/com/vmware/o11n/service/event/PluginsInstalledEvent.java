/*
 * Spring application event with no payload beyond its source; listeners react to its type.
 */
package com.vmware.o11n.service.event;

import org.springframework.context.ApplicationEvent;

/**
 * All plug-ins are installed.
 */
public class PluginsInstalledEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    public PluginsInstalledEvent(Object source) {
        super(source);
    }
}
