/*
 * Blocks a caller until a matching trigger event arrives on the policy event bus topic, a time
 * limit or end date passes, or the wait is canceled or interrupted. The constructors record the
 * owner id and trigger name and build a subscriber that delivers messages to onMessage.
 * waitCustomEvent connects that subscriber, polls the shared volatile state about every 150 ms,
 * disconnects, and returns the event, which stays null unless a message matched. Each instance
 * serves one wait only.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.jms.LocalSubscriber;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.scripting.handler.util.SDKTriggerPropertiesHelper;
import ch.dunes.util.ThreadHelper;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.Calendar;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.hornetq.spi.core.naming.BindingRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerEventWaiting implements MessageListener {
    public final int STATE_VIRGINE = 0;
    public final int STATE_WAITING = 1;
    public final int STATE_RECEIVED = 2;
    public final int STATE_TIMEOUT = -1;
    public final int STATE_CANCELED = -2;

    private PolicyEventTrigger m_event;
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    private LocalSubscriber m_eventBusSubscriber;
    private String m_triggerName;
    private String m_id;
    private long m_timeout;
    /**
     * Written by the JMS listener and read by the polling loop, so volatile lets the loop see the
     * change and stop.
     */
    private volatile int m_state = STATE_VIRGINE;
    private long m_start;
    private JMSException m_error;
    private Calendar m_endDate;

    public TriggerEventWaiting(String id, String triggerName, long timeoutMilli) {
        this(id, triggerName);
        if (timeoutMilli < 0) {
            throw new IllegalArgumentException("timeoutMili < 0");
        }
        m_timeout = timeoutMilli;
    }

    public TriggerEventWaiting(String id, String triggerName, Calendar calendar) {
        this(id, triggerName);
        if (calendar == null) {
            throw new IllegalArgumentException("calendar == null");
        }
        m_endDate = calendar;
    }

    private TriggerEventWaiting(String id, String triggerName) {
        if (triggerName == null) {
            throw new IllegalArgumentException("eventName == null");
        }
        if (id == null) {
            throw new IllegalArgumentException("id == null");
        }
        m_triggerName = triggerName;
        m_id = id;

        // The subscriber is built here but connects only inside waitCustomEvent, so no message is
        // handled before a wait starts.
        Topic topic = (Topic) Bootstrap.getBean(BindingRegistry.class).lookup("/topic/PolicyEventBusTopic");
        ConnectionFactory factory = Bootstrap.getBean("localConnectionFactory", ConnectionFactory.class);
        m_eventBusSubscriber = new LocalSubscriber((TopicConnectionFactory) factory, topic, this);
    }

    public PolicyEventTrigger waitCustomEvent() throws JMSException, InterruptedException {
        boolean isInterrupted = false;
        // A second call throws, because the state never returns to STATE_VIRGINE.
        if (m_state != STATE_VIRGINE) {
            throw new IllegalStateException("Already used");
        }
        m_state = STATE_WAITING;

        connectJms();
        m_start = System.currentTimeMillis();
        while (m_state == STATE_WAITING) {
            try {
                ThreadHelper.randomSleep(150L);
                checkTimeout();
            } catch (InterruptedException e) {
                isInterrupted = true;
                // On interrupt the state becomes canceled unless already received, so the loop
                // ends and disconnect still runs before the exception is rethrown.
                cancel(); // exit from loop
            }
        }
        disconnectJms();

        if (isInterrupted) {
            throw new InterruptedException("Interrupted");
        }

        if (m_error != null) {
            throw m_error;
        }

        return m_event;
    }

    private void connectJms() {
        m_eventBusSubscriber.connect();
    }

    private void disconnectJms() {
        m_eventBusSubscriber.disconnect();
    }

    private void checkTimeout() {
        boolean cont = true;
        long now = System.currentTimeMillis();
        // A timeout of 0 skips the elapsed check; with a 5000 ms timeout, a check 5100 ms after
        // the start sets STATE_TIMEOUT.
        if (m_timeout > 0 && (now - m_start) > m_timeout) {
            cont = false;
        }
        else {
            Calendar cal = Calendar.getInstance();
            // Calendar.after returns false for a null argument, so with no end date only the
            // elapsed check can expire the wait, and a zero timeout with no end date waits
            // indefinitely.
            if (cal.after(m_endDate)) {
                cont = false;
            }
        }

        if (!cont) {
            // An event received just before the deadline is kept rather than overwritten by a
            // timeout.
            if (m_state != STATE_RECEIVED) {
                m_state = STATE_TIMEOUT;
            }
        }
    }

    public void cancel() {
        if (m_state != STATE_RECEIVED) {
            m_state = STATE_CANCELED;
        }
    }

    protected void received(Properties prop) {
        m_event = new PolicyEventTrigger(m_triggerName, prop);
        m_state = STATE_RECEIVED;
    }

    public void onMessage(Message mess) {
        try {
            int type = mess.getIntProperty("type");
            // Only type 3 messages whose ownerId and triggerName both equal this waiter's values
            // complete the wait; all others are ignored.
            if (type == 3) {
                String id = mess.getStringProperty("ownerId");
                String triggerName = mess.getStringProperty("triggerName");
                if (triggerName != null && id != null && id.equals(m_id) && triggerName.equals(m_triggerName)) {
                    received(SDKTriggerPropertiesHelper.extractProperties(mess));
                }
            }
        } catch (JMSException e) {
            // Stored for waitCustomEvent to rethrow after disconnecting; the canceled state ends
            // its loop.
            m_error = e;
            log.error("JMS Error", e);
            m_state = STATE_CANCELED;
        }
    }

}
