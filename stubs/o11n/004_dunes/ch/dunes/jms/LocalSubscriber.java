// Stand-in for the in-VM JMS topic subscriber: subscribes a listener to a topic of the local connection factory.
package ch.dunes.jms;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

public class LocalSubscriber {
    private final TopicConnectionFactory factory;
    private final Topic topic;
    private final MessageListener listener;
    private TopicConnection connection;

    public LocalSubscriber(TopicConnectionFactory factory, Topic topic, MessageListener listener) {
        this.factory = factory;
        this.topic = topic;
        this.listener = listener;
    }

    public void connect() throws JMSException {
        connection = factory.createTopicConnection();
        TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        session.createSubscriber(topic).setMessageListener(listener);
        connection.start();
    }

    public void disconnect() throws JMSException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
