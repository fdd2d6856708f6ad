// Stand-in for the plug-in trigger helper: the string properties of a trigger message.
package ch.dunes.scripting.handler.util;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;

public class SDKTriggerPropertiesHelper {
    public static Properties extractProperties(Message message) throws JMSException {
        Properties properties = new Properties();
        for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            properties.setProperty(name, String.valueOf(message.getObjectProperty(name)));
        }
        return properties;
    }
}
