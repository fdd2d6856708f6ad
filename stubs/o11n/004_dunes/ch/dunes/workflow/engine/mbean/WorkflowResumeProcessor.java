// Stand-in for the workflow engine's resumer of interrupted workflow runs: finds and adopts tokens through its factory and resumes them.
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

public interface WorkflowResumeProcessor {
    ResumeFactory getFactory();

    void resumeWorkflow(WorkflowToken token) throws DunesServerException;

    /**
     * The engine's object factory, as far as resuming uses it.
     */
    interface ResumeFactory {
        DunesQueryResult findForQuery(String type, DunesQuery query) throws DunesServerException;

        boolean adoptWorkflowToken(String tokenId, String newInstanceId, String oldInstanceId);
    }
}
