/*
 * On the server-ready event, finishes workflow token operations left pending, then finds every
 * token whose global state is not completed, failed or canceled, adopts each one to this node's
 * instance id and resumes it. Failures in either step are logged instead of being propagated, and
 * in safe mode the tokens are found but not resumed.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.util.PolicyConstants;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionIn;
import ch.dunes.query.QueryNot;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.cluster.INodeService;
import com.vmware.o11n.service.event.ServerReadyToStartEvent;
import com.vmware.o11n.service.workflow.runtime.WorkflowTokenOperationsProcessor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * Event Listener for the event ServerReadyToStartEvent.
 */
public class BootWorkflowResumeListener implements ApplicationListener<ServerReadyToStartEvent> {

    private static final Logger log = LoggerFactory.getLogger("BootWorkflowResumeListener");

    @Autowired
    private WorkflowResumeProcessor workflowResumeProcessor;

    @Autowired
    private INodeService serverNodeInfo;

    @Autowired
    private WorkflowTokenOperationsProcessor workflowTokenOperationsProcessor;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onApplicationEvent(ServerReadyToStartEvent event) {
        // Pending operations are processed first so the token query and resumption run only after
        // leftover operations have been attempted.
        processAnyOperationLeft();
        startAllActiveWorkflows();
    }

    private void processAnyOperationLeft() {
        try {
            workflowTokenOperationsProcessor.processPendingWorkflowTokenOperations();
        } catch (DunesServerException e) {
            log.error("Some operations may not heve been completed on startup", e);
        }
    }

    /**
     * 
     * Starts all active workflows.
     * <p>
     * 
     */
    private void startAllActiveWorkflows() {
        try {
            log.info("Starting all active workflows...");
            // Negating the IN selects every token outside the three end states, so any other
            // globalState value counts as active.
            QueryExpressionIn<String> in = new QueryExpressionIn<String>("globalState",
                    Arrays.asList("completed", "failed", "canceled"));
            DunesQuery query = new DunesQuery(new QueryNot(in));

            DunesQueryResult qResult = workflowResumeProcessor.getFactory().findForQuery(
                    WorkflowToken.class.getSimpleName(), query);
            List<WorkflowToken> workflowTokens = null;
            // A null query result is handled the same as an empty list.
            if (qResult != null) {
                workflowTokens = qResult.getElements();
            }

            if (workflowTokens == null || workflowTokens.isEmpty()) {
                log.info("No workflow to resume");
            } else {
                processWorkflowTokens(workflowTokens);
            }
        } catch (Exception ex) {
            log.error("Unable to start all active workflows", ex);
        }
        log.info("Starting all active workflows done.");
    }

    private void processWorkflowTokens(List<WorkflowToken> workflowTokens) {
        // Safe mode skips both adoption and resumption for every token found.
        if (PolicyConstants.isSafeMode()) {
            log.info("Server in safe-mode, workflows won't be resumed");
            return;
        }
        Iterator<WorkflowToken> iter = workflowTokens.iterator();
        while (iter.hasNext()) {
            WorkflowToken token = iter.next();

            // Now we adopt this workflow to this node
            workflowResumeProcessor.getFactory().adoptWorkflowToken(token.getId(), serverNodeInfo.getInstanceId(),
                    token.getRunningInstanceId());

            // Each token is resumed only after it has been reassigned to this node, with its
            // previous running instance id passed to the adoption call.
            workflowResumeProcessor.resumeWorkflow(token);
        }
    }

}
