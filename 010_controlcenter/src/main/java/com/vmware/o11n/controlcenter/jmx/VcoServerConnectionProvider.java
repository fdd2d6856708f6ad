package com.vmware.o11n.controlcenter.jmx;

import java.io.IOException;

import javax.management.MBeanServerConnection;

/**
 * Supplies a JMX connection to the vco-server process. Failures surface as IOException.
 */
public interface VcoServerConnectionProvider {
	MBeanServerConnection getServerJmxConnection() throws IOException;
}
