// Stand-in for the workflow engine's processor of queued token operations: applies queued cancels to the token rows and
// drops them; other operations (credential changes) stay queued for the engine.
package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.domain.VmoWorkflowtokenoperation;
import com.vmware.o11n.service.repository.WorkflowTokenOperationRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;

public class WorkflowTokenOperationsProcessor {
    private static final Logger log = LoggerFactory.getLogger(WorkflowTokenOperationsProcessor.class);

    private final WorkflowTokenOperationRepository operations;
    private final IWorkflowRuntimeService runtime;

    public WorkflowTokenOperationsProcessor(WorkflowTokenOperationRepository operations, IWorkflowRuntimeService runtime) {
        this.operations = operations;
        this.runtime = runtime;
    }

    public void processPendingWorkflowTokenOperations() throws DunesServerException {
        for (VmoWorkflowtokenoperation operation : operations.findAll(new Sort("creationDate"))) {
            if (!"cancel".equals(operation.getOperation())) {
                log.debug("Operation {} left for the engine", operation.getOperation());
                continue;
            }
            WorkflowToken token = runtime.getWorkflowTokenForId(operation.getWorkflowToken().getId());
            token.setGlobalState("canceled");
            token.setCurrentItemState("canceled");
            runtime.updateWorkflowTokenOnly(token);
            operations.delete(operation);
        }
    }
}
