/*
 * Holds a debug port, a suspend flag and an enabled flag; a new instance starts at port 5055 with
 * suspend and enabled both false, and only port and suspend are meant to be saved.
 */
package com.vmware.o11n.controlcenter.server.debug;

public class DebugOptions {

	// <-- persisted parmaeters
	private int port;
	private boolean suspend;
	// -->

	// <-- non-persisted parameters
	private boolean enabled;
	// -->

	public DebugOptions() {
		this.suspend = false;
		this.port = 5055;
		this.enabled = false;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSuspend() {
		return suspend;
	}

	public void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
