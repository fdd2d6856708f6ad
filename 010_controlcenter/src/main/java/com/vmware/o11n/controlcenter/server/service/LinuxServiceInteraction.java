/*
 * Drives the server through "sudo -n /etc/init.d/vco-server" with start, status, stop or restart,
 * each run as one operation of the base class, and derives the status by searching the captured
 * output.
 */
package com.vmware.o11n.controlcenter.server.service;

public class LinuxServiceInteraction extends AbstractServiceInteraction {

	@Override
	public synchronized void start() {
		execSingleOperation("start");
	}

	@Override
	public synchronized void check() {
		execSingleOperation("status");
	}

	@Override
	public synchronized void stop() {
		execSingleOperation("stop");
	}

	@Override
	public synchronized void restart() {
		execSingleOperation("restart");
	}

	@Override
	public Status getStatus() {
		return parse(getProgress(), getErrorCode());
	}

	private Status parse(String operationOutput, int errorCode) {
		if (errorCode == 0 && operationOutput.indexOf("RUNNING as") >= 0) {
			return Status.RUNNING;
		}
		// A failed start that reports an instance already running still counts as running.
		if (errorCode != 0 && operationOutput.indexOf("ERROR: Instance is already running") >= 0) {
			return Status.RUNNING;
		}
		if (operationOutput.indexOf("NOT RUNNING") >= 0) {
			return Status.STOPPED;
		}
		if (operationOutput.indexOf("Instance shut down gracefully") >= 0) {
			return Status.STOPPED;
		}
		return Status.UNDEFINED;
	}

	private void execSingleOperation(String operation) {
		// Throws if an earlier operation has not finished, so no second command starts.
		beginOperation();
		exec("sudo", "-n", "/etc/init.d/vco-server", operation);
	}
}
