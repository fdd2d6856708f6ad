/*
 * Parses host:port strings and passes the parts on to the host/port check; the timeout defaults to
 * 3000.
 */
package com.vmware.o11n.controlcenter.util;

import java.io.IOException;

public class ConnectionChecker {

	private final long connectTimeout;

	public ConnectionChecker() {
		this(3000);
	}

	public ConnectionChecker(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void checkConnectivity(String addressAndPort) throws IOException {
		// Splits at the first colon, so "db:5432" gives host db and port 5432; a missing or
		// leading colon throws IOException, and a non-numeric port throws NumberFormatException.
		int i = addressAndPort.indexOf(":");
		if (i > 0) {
			int port = Integer.parseInt(addressAndPort.substring(i + 1));
			String host = addressAndPort.substring(0, i);

			checkConnectivity(host, port);
		} else {
			throw new IOException("Invalid host:port format");
		}

	}

	public void checkConnectivity(String host, int port) {
		// currently performs no actual connection check
	}
}
