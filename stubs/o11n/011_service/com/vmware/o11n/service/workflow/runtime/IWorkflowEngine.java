// Stand-in for the workflow engine: starts, debugs and answers workflow runs.
package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;

import java.util.Collection;

public interface IWorkflowEngine {
    WorkflowToken executeNewWorkflow(String workflowId, String workflowTokenId, Collection<WorkflowTokenAttribute> parameters,
            WorkflowExecutionSecurityContext context) throws DunesServerException;

    WorkflowToken executeNewWorkflowFromTask(String workflowId, Collection<WorkflowTokenAttribute> parameters,
            WorkflowExecutionSecurityContext context, String taskId) throws DunesServerException;

    WorkflowToken debugNewWorkflow(String workflowId, Collection<WorkflowTokenAttribute> parameters,
            WorkflowExecutionSecurityContext context, DebugOptions options) throws DunesServerException;

    void answerWorkflowInput(String workflowInputId, Collection<WorkflowTokenAttribute> attributes, String userName, String tenantId)
            throws DunesServerException;
}
