// Stand-in for the workflow engine's processor of queued token operations (cancel, change credentials).
package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.util.DunesServerException;

public interface WorkflowTokenOperationsProcessor {
    void processPendingWorkflowTokenOperations() throws DunesServerException;
}
