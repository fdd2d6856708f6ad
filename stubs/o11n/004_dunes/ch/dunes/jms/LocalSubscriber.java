// Stand-in for the in-VM JMS topic subscriber: subscribes a listener to a topic of the local connection factory.
package ch.dunes.jms;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSubscriber {
    private static final Logger log = LoggerFactory.getLogger(LocalSubscriber.class);

    private final TopicConnectionFactory factory;
    private final Topic topic;
    private final MessageListener listener;
    private TopicConnection connection;

    public LocalSubscriber(TopicConnectionFactory factory, Topic topic, MessageListener listener) {
        this.factory = factory;
        this.topic = topic;
        this.listener = listener;
    }

    public synchronized void connect() {
        try {
            connection = factory.createTopicConnection();
            TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            session.createSubscriber(topic).setMessageListener(listener);
            connection.start();
        } catch (JMSException e) {
            disconnect();
            throw new IllegalStateException("Cannot subscribe to " + topic, e);
        }
    }

    public synchronized void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                log.warn("Cannot close the connection to " + topic, e);
            }
            connection = null;
        }
    }
}
