/*
 * Singleton bean holding whether the application startup event has already fired, shared by the
 * startup listeners.
 */
package com.calvitra;

import org.springframework.stereotype.Component;

@Component
public class StartupEventHolder {

    private volatile boolean eventFired;

    public boolean getEventFired() {
        return eventFired;
    }

    public void setEventFired(boolean eventFired) {
        this.eventFired = eventFired;
    }
}
