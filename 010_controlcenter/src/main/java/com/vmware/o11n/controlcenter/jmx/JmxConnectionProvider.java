/*
 * Supplies MBean server connections under two keys. "controlcenter" is this JVM's platform server.
 * "vco-server" is another local JVM, reached through the attach API by the pid set via
 * setVcoServerPid; the pid starts at -1. The vco-server connector is cached. Setting a new pid
 * closes it, so the next request attaches again. getConnection logs failures and returns null.
 */
package com.vmware.o11n.controlcenter.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.IOUtils;
import org.jminix.server.ServerConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

public class JmxConnectionProvider implements ServerConnectionProvider, VcoServerConnectionProvider {

	private static final String VCO_SERVER = "vco-server";
	private static final String CONTROLCENTER = "controlcenter";

	private static final Logger log = LoggerFactory.getLogger(JmxConnectionProvider.class);

	private AtomicInteger vcoServerPid = new AtomicInteger(-1);

	/**
	 * The connector opened to the current vco-server pid, reused until the pid changes.
	 */
	private JMXConnector jmxConnector;

	public List<MBeanServerConnection> getConnections() {
		return null;
	}

	public List<String> getConnectionKeys() {
		return Arrays.asList(VCO_SERVER, CONTROLCENTER);
	}

	public MBeanServerConnection getConnection(String name) {
		if (name.equals(CONTROLCENTER)) {
			try {
				return ownJmx();
			} catch (Exception e) {
				log.error("cannot connect to self", e);
				return null;
			}
		} else if (name.equals(VCO_SERVER)) {
			try {
				return getServerJmxConnection();
			} catch (IOException e) {
				log.error("cannot connect to vco-server", e);
				return null;
			}
		}
		return null;
	}

	@Override
	public synchronized MBeanServerConnection getServerJmxConnection() throws IOException {
		if (jmxConnector != null) {
			return jmxConnector.getMBeanServerConnection();
		}
		String serviceUrl;
		try {
			VirtualMachine vm = VirtualMachine.attach(String.valueOf(getVcoServerPid()));
			// This property holds the target's local JMX connector address. It is null when that
			// JVM publishes none, which is reported below as an IOException.
			serviceUrl = vm.getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
			vm.detach();
		} catch (AttachNotSupportedException e) {
			throw new IOException(e);
		}
		if (serviceUrl == null) {
			throw new IOException("no local JMX connector address published by vco-server process");
		}
		JMXServiceURL jmxServiceUrl = new JMXServiceURL(serviceUrl);
		// The connector is kept for reuse. Before an exception reaches this point, the field stays
		// null and the next call attaches again.
		jmxConnector = JMXConnectorFactory.connect(jmxServiceUrl, null);
		return jmxConnector.getMBeanServerConnection();
	}

	private int getVcoServerPid() {
		return vcoServerPid.get();
	}

	private MBeanServer ownJmx() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	public synchronized void setVcoServerPid(int vcoServerPid) {
		this.vcoServerPid.set(vcoServerPid);
		// The next request connects to the new process.
		if (jmxConnector != null) {
			IOUtils.closeQuietly(jmxConnector);
			jmxConnector = null;
		}
	}
}
