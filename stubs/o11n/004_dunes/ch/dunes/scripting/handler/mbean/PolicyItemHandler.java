// Stand-in for the policy engine's watcher of one object: while started it is subscribed to the policy event bus topic and counts its holders.
package ch.dunes.scripting.handler.mbean;

import ch.dunes.jms.LocalSubscriber;
import ch.dunes.util.URI;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.hornetq.spi.core.naming.BindingRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyItemHandler implements MessageListener {
    private static final Logger log = LoggerFactory.getLogger(PolicyItemHandler.class);

    private final URI uri;
    private final LocalSubscriber subscriber;
    private int holders;

    public PolicyItemHandler(URI uri, TopicConnectionFactory factory, BindingRegistry registry) {
        this.uri = uri;
        this.subscriber = new LocalSubscriber(factory, (Topic) registry.lookup("/topic/PolicyEventBusTopic"), this);
    }

    public void start() {
        subscriber.connect();
    }

    public void stop() {
        subscriber.disconnect();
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

    @Override
    public void onMessage(Message message) {
        log.debug("Event for {} : {}", uri, message);
    }
}
