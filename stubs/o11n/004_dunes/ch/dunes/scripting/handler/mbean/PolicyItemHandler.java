// Stand-in for the policy engine's watcher of one object: counts its holders; no JMS subscription is made here.
package ch.dunes.scripting.handler.mbean;

import ch.dunes.util.URI;

import javax.jms.TopicConnectionFactory;

import org.hornetq.spi.core.naming.BindingRegistry;

public class PolicyItemHandler {
    private int holders;

    public PolicyItemHandler(URI uri, TopicConnectionFactory factory, BindingRegistry registry) {
    }

    public void start() {
    }

    public void stop() {
    }

    public synchronized void retain() {
        holders++;
    }

    /**
     * True when the last holder released it.
     */
    public synchronized boolean release() {
        return --holders <= 0;
    }
}
