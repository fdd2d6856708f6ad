// Stand-in for the workflow engine's processor of queued token operations: applies queued cancels to the token rows,
// reports the cancelled runs' end to the workflow statistics and drops the cancels; other operations (credential changes)
// stay queued for the engine, operations of tokens no longer stored (purged) are skipped.
package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.domain.VmoWorkflowtokenoperation;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.repository.WorkflowTokenOperationRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;

public class WorkflowTokenOperationsProcessor {
    private static final Logger log = LoggerFactory.getLogger(WorkflowTokenOperationsProcessor.class);

    private final WorkflowTokenOperationRepository operations;
    private final IWorkflowRuntimeService runtime;
    private final MetricAccess metrics;

    public WorkflowTokenOperationsProcessor(WorkflowTokenOperationRepository operations, IWorkflowRuntimeService runtime, MetricAccess metrics) {
        this.operations = operations;
        this.runtime = runtime;
        this.metrics = metrics;
    }

    /** One pass at a time: the start's pass and the periodic one never apply the same operation twice. */
    public synchronized void processPendingWorkflowTokenOperations() throws DunesServerException {
        // joined with their token rows: operations of purged tokens are left out
        for (VmoWorkflowtokenoperation operation : operations.findAll((root, query, cb) -> {
            root.join("workflowToken");
            return null;
        }, new Sort("creationDate"))) {
            if (!"cancel".equals(operation.getOperation())) {
                log.debug("Operation {} left for the engine", operation.getOperation());
                continue;
            }
            WorkflowToken token = runtime.getWorkflowTokenForId(operation.getWorkflowToken().getId());
            token.setGlobalState("canceled");
            token.setCurrentItemState("canceled");
            runtime.updateWorkflowTokenOnly(token);
            metrics.workflowStatistics().markExecutionCompleted(token.getId());
            operations.delete(operation);
        }
    }
}
