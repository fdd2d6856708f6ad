/*
 * Contract for starting, stopping, restarting and checking a service in the background, then
 * reading its status, output, failure and completion.
 */
package com.vmware.o11n.controlcenter.server.service;

public interface ServiceInteraction {

	void start();

	void stop();

	void restart();

	void check();

	Status getStatus();

	boolean isFinished();

	void awaitFinished() throws InterruptedException;

	String getProgress();

	Exception getException();

	public static enum Status {
		RUNNING,
		STOPPED,
		UNDEFINED
	}
}
