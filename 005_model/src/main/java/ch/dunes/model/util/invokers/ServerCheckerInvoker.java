/*
 * Reads the ServerType attribute of the MBean named dunes:name=ServerChecker from a JMX MBean
 * server in this JVM. The constructor picks the server once, and getServerType queries it on every
 * call. Each JMX failure is wrapped in a DunesMBeanException, with a different numeric code for
 * each exception type.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.mbean.util.DunesMBeanException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class ServerCheckerInvoker {

    private MBeanServer mbeanServer = null;
    
    public ServerCheckerInvoker(){
        // findMBeanServer(null) lists every MBean server in this JVM and the first is taken; if
        // there are none, next throws NoSuchElementException.
        mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
    }
    
    public String getServerType() throws DunesMBeanException{
        try {
            ObjectName objName = new ObjectName("dunes:name=ServerChecker");
            // The attribute value is cast to String, so a value of any other type throws
            // ClassCastException, which is not wrapped.
            return (String)mbeanServer.getAttribute(objName, "ServerType");
            
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        }
        catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        }
        catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        }
        catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
        catch (AttributeNotFoundException ex) {
            throw new DunesMBeanException(7L, ex);
        }
    }
}
