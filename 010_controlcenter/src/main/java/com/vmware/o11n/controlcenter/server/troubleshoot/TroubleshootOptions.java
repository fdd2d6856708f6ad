/*
 * Holds the two flags that performTroubleshooting reads: whether to suspend all tasks, and whether
 * to cancel every not-finished workflow token, sub-token and input.
 */
package com.vmware.o11n.controlcenter.server.troubleshoot;

public class TroubleshootOptions {
	private boolean suspendTasks;
	private boolean cancelWorkflowTokens;
	
	public boolean isSuspendTasks() {
		return suspendTasks;
	}
	public void setSuspendTasks(boolean cancelTasks) {
		this.suspendTasks = cancelTasks;
	}
	public boolean isCancelWorkflowTokens() {
		return cancelWorkflowTokens;
	}
	public void setCancelWorkflowTokens(boolean cancelWorkflowTokens) {
		this.cancelWorkflowTokens = cancelWorkflowTokens;
	}
}
