/*
 * A Codahale Gauge whose value maps each state to an ExecutionSet of runs. Token updates and
 * completions keep the runs current. The resource-tracking methods take the token and the thread
 * being measured, while snapshot takes no argument.
 */
package com.vmware.o11n.service.metrics;

import ch.dunes.model.workflow.WorkflowToken;

import com.codahale.metrics.Gauge;

import java.util.Map;

/**
 * Live workflow runs grouped by state ("running", "waiting-signal", "waiting").
 */
public interface WorkflowStatistics extends Gauge<Map<String, ExecutionSet>> {
    void update(WorkflowToken workflowToken);

    void markExecutionCompleted(String tokenId);

    Map<String, ExecutionSet> getWorkflowStates();

    void startResourceUsageTracking(WorkflowToken workflowToken, Thread thread);

    void endResourceUsageTracking(WorkflowToken workflowToken, Thread thread);

    void snapshotResourceUsageTracking();

    void updateTokenSize(String workflowTokenId, long size);
}
