// Stand-in for the workflow engine's resumer of interrupted workflow runs: hands each resumed token to the workflow holder,
// whose handler carries the run on (there is no engine to run its items).
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.helper.WorkflowsHolder;

import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowResumeProcessor {
    private static final Logger log = LoggerFactory.getLogger(WorkflowResumeProcessor.class);

    private final ResumeFactory factory;
    private final WorkflowsHolder holder;

    public WorkflowResumeProcessor(ResumeFactory factory, WorkflowsHolder holder) {
        this.factory = factory;
        this.holder = holder;
    }

    public ResumeFactory getFactory() {
        return factory;
    }

    public void resumeWorkflow(final WorkflowToken token) {
        try {
            holder.addWorkflowHandler(new IExecutionContext() {
                @Override
                public String getExecutionIdentifier() {
                    return token.getId();
                }
            }, true, null, false);
        } catch (DunesServerException e) {
            log.error("Unable to resume workflow token " + token.getId(), e);
        }
    }

    /**
     * The server's object factory, as far as resuming uses it.
     */
    public interface ResumeFactory {
        DunesQueryResult findForQuery(String type, DunesQuery query) throws DunesServerException;

        boolean adoptWorkflowToken(String tokenId, String newInstanceId, String oldInstanceId);
    }
}
