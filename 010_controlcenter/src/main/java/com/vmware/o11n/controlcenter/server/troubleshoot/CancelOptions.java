package com.vmware.o11n.controlcenter.server.troubleshoot;

/**
 * Tokens to cancel: the given ids and/or the active tokens of one workflow.
 */
public class CancelOptions {
	private String[] tokenIds;
	private String workflowId;

	public String[] getTokenIds() {
		return tokenIds;
	}
	public void setTokenIds(String[] tokenIds) {
		this.tokenIds = tokenIds;
	}
	public String getWorkflowId() {
		return workflowId;
	}
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
}
