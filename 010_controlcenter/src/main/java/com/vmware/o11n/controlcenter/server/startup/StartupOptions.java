/*
 * Plain holder for three startup settings: whether safe mode is on, a queue size and a workflow
 * executor count; a new instance has false and zeros until StartupOptionsSerivceImpl fills in
 * 10000 and 300 as defaults.
 */
package com.vmware.o11n.controlcenter.server.startup;

public class StartupOptions {

	private boolean safeModeEnabled;
	private int queueSize;
	private int workflowExecutorsCount;

	public boolean isSafeModeEnabled() {
		return safeModeEnabled;
	}

	public void setSafeModeEnabled(boolean safeModeEnabled) {
		this.safeModeEnabled = safeModeEnabled;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public int getWorkflowExecutorsCount() {
		return workflowExecutorsCount;
	}

	public void setWorkflowExecutorsCount(int workflowExecutorPoolSize) {
		this.workflowExecutorsCount = workflowExecutorPoolSize;
	}

}
