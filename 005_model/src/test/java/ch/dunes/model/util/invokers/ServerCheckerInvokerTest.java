/*
 * Tests ServerCheckerInvoker against the platform MBean server: it reads ServerType from the MBean
 * registered as dunes:name=ServerChecker, and reports a missing MBean or attribute as a
 * DunesMBeanException whose cause is the JMX exception.
 */
package ch.dunes.model.util.invokers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.mbean.util.DunesMBeanException;

import java.lang.management.ManagementFactory;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerCheckerInvokerTest {

	public interface ServerCheckerMBean {
		String getServerType();
	}

	/**
	 * Exposes only a Name attribute, so when registered under the checker's name it leaves
	 * ServerType missing.
	 */
	public interface OtherMBean {
		String getName();
	}

	/**
	 * The platform server is shared by the whole JVM, hence the unregister after each test.
	 */
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	private ObjectName name() throws Exception {
		return new ObjectName("dunes:name=ServerChecker");
	}

	@AfterEach
	void unregister() throws Exception {
		if (server.isRegistered(name())) {
			server.unregisterMBean(name());
		}
	}

	@Test
	void readsTheServerTypeOfTheRegisteredChecker() throws Exception {
		// StandardMBean is given the interface explicitly, because an anonymous class does not
		// follow the naming rule a plain standard MBean needs.
		server.registerMBean(new StandardMBean(new ServerCheckerMBean() {
			public String getServerType() {
				return "standalone";
			}
		}, ServerCheckerMBean.class), name());

		assertEquals("standalone", new ServerCheckerInvoker().getServerType());
	}

	@Test
	void missingCheckerOrAttributeIsReportedAsMBeanFailure() throws Exception {
		// Nothing is registered yet, since the after-each step removed any earlier bean.
		DunesMBeanException noBean = assertThrows(DunesMBeanException.class, () -> new ServerCheckerInvoker().getServerType());
		assertTrue(noBean.getCause() instanceof InstanceNotFoundException);

		server.registerMBean(new StandardMBean(new OtherMBean() {
			public String getName() {
				return "x";
			}
		}, OtherMBean.class), name());
		DunesMBeanException noAttribute = assertThrows(DunesMBeanException.class, () -> new ServerCheckerInvoker().getServerType());
		assertTrue(noAttribute.getCause() instanceof AttributeNotFoundException);
	}
}
