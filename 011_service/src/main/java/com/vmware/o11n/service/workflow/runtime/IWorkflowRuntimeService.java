/*
 * Besides runs started by hand, TaskCenter starts scheduled tasks through the first
 * executeWorkflow overload and turns the returned token's global state into the task's state.
 * Stored objects come in pairs of a record and its content (workflow token, sub-workflow token,
 * workflow input), each with one method that updates the record alone and one that updates it
 * together with its content. All methods but four signal failure with DunesServerException; the
 * completed-token query, updateWorkflowTokenRunningInstanceIdIfNotSet and the two adopt methods
 * declare none. WorkflowRuntimeServiceImplTest fixes much of the expected behaviour of the token
 * and sub-workflow methods.
 */
package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Workflow runs: starting, debugging and cancelling them, and storing their tokens, sub-workflow
 * tokens, user interactions and contents.
 */
public interface IWorkflowRuntimeService {
    /**
     * TaskCenter.runTask passes the task's workflow id, the attributes of all its parameter stacks
     * in one list, a context built from the session its running password carries, and the task's
     * id; a returned token in global state completed marks the task completed, one not yet
     * finished marks it waiting, and any other finished state or any exception marks it failed.
     */
    WorkflowToken executeWorkflow(String workflowId, Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context, String triggeredByTaskId) throws DunesServerException;

    WorkflowToken executeWorkflow(Workflow workflow, Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context) throws DunesServerException;

    WorkflowToken executeWorkflow(String workflowId, String newWorkflowTokenId, Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context) throws DunesServerException;

    WorkflowToken executeWorkflow(Workflow workflow, Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context, String title) throws DunesServerException;

    WorkflowToken debugWorkflow(Workflow workflow, Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context, DebugOptions options) throws DunesServerException;

    void cancelWorkflow(WorkflowToken token, IUserToken userToken) throws DunesServerException;

    void cancelWorkflow(String tokenId, IUserToken userToken) throws DunesServerException;

    void answerWorkflowInput(String wfInputId, Collection<WorkflowTokenAttribute> attributes, String userName, String tenantId) throws DunesServerException;

    /**
     * Returns null for an id with no stored token, as the tests expect after deleteWorkflowToken.
     */
    WorkflowToken getWorkflowTokenForId(String id) throws DunesServerException;

    String getWorkflowTokenStateForId(String id) throws DunesServerException;

    /**
     * Returns the stored token carrying its new id; the content given here is what
     * getWorkflowTokenContent later returns for it.
     */
    WorkflowToken insertWorkflowToken(WorkflowToken token, WorkflowTokenContent content, WorkflowExecutionSecurityContext ctx) throws DunesServerException;

    void updateWorkflowTokenOnly(WorkflowToken token) throws DunesServerException;

    void updateWorkflowTokenStackForDisplayOnly(WorkflowToken token) throws DunesServerException;

    /**
     * In the tests, deleting a caller's run also deletes its completed sub-workflow run and the
     * SubWorkflowToken linking the two.
     */
    void deleteWorkflowToken(WorkflowToken token) throws DunesServerException;

    void deleteTokensForWorkflow(String workflowId) throws DunesServerException;

    Collection<WorkflowToken> getWorkflowTokensForTaskId(String taskId) throws DunesServerException;

    /**
     * Finds the runs linked to the given run as their caller through SubWorkflowToken records; in
     * the tests a link's parentWfTokenId decides which runs come back.
     */
    Collection<WorkflowToken> getWorkflowTokensForParentWorkflowTokenId(String id) throws DunesServerException;

    /**
     * The tests expect a token whose execution stack is just the workflow id to be found under
     * that id.
     */
    Collection<WorkflowToken> getWorkflowTokensForRootWorkflowId(String id) throws DunesServerException;

    void deleteCompletedWorkflowTokensForRootWorkflowId(String id) throws DunesServerException;

    SubWorkflowToken getSubWorkflowTokenForId(String id) throws DunesServerException;

    /**
     * Returns the stored link with its new id.
     */
    SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken token, SubWorkflowTokenContent content) throws DunesServerException;

    void updateSubWorkflowTokenOnly(SubWorkflowToken token) throws DunesServerException;

    void deleteSubWorkflowToken(SubWorkflowToken token) throws DunesServerException;

    Collection<SubWorkflowToken> getAllSubWorkflowTokens() throws DunesServerException;

    Collection<SubWorkflowToken> getSubWorkflowTokensForWorkflowId(String id) throws DunesServerException;

    Collection<SubWorkflowToken> getSubWorkflowTokensForWorkflowTokenId(String id) throws DunesServerException;

    Collection<SubWorkflowToken> getSubWorkflowTokensForParentWorkflowTokenId(String id) throws DunesServerException;

    SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken token) throws DunesServerException;

    void updateSubWorkflowTokenWithContent(SubWorkflowToken token, SubWorkflowTokenContent content) throws DunesServerException;

    WorkflowInput getWorkflowInputForId(String id) throws DunesServerException;

    Collection<WorkflowInput> getAllWorkflowInputs() throws DunesServerException;

    Collection<WorkflowInput> getAllWorkflowInputsForWorkflowId(String workflowId) throws DunesServerException;

    List<WorkflowInput> getWorkflowInputForIds(List<String> ids) throws DunesServerException;

    Collection<WorkflowInput> getWorkflowInputs(int state) throws DunesServerException;

    WorkflowInput getWorkflowInputForWorkflowTokenId(String tokenId) throws DunesServerException;

    WorkflowInput insertNewWorkflowInput(WorkflowInput wfInput, WorkflowInputContent wfInputContent) throws DunesServerException;

    void updateWorkflowInputOnly(WorkflowInput wfInput) throws DunesServerException;

    void deleteWorkflowInput(WorkflowInput wfInput) throws DunesServerException;

    WorkflowInputContent getWorkflowInputContent(WorkflowInput wfInput) throws DunesServerException;

    void updateWorkflowInputWithContent(WorkflowInput wfInput, WorkflowInputContent wfInputContent) throws DunesServerException;

    WorkflowTokenContent getWorkflowTokenContent(WorkflowToken wfToken) throws DunesServerException;

    void updateWorkflowTokenWithContent(WorkflowToken token, WorkflowTokenContent wfTokenContent) throws DunesServerException;

    void changeWorkflowTokenCredential(String wfTokenId, IUserToken user) throws DunesServerException;

    /**
     * The tests expect 2 for wf-2: its own run (stack "wf-2") and the sub-workflow run started
     * from it (stack "wf-2/wf-3").
     */
    long getChildsCountForWorkflow(Workflow workflow) throws DunesServerException;

    /**
     * Counts the sub-workflow runs linked to this run; the tests expect 1 for a run with one link.
     */
    long getChildsCountForWorkflowToken(WorkflowToken token) throws DunesServerException;

    long getChildsCountForTask(Task task) throws DunesServerException;

    /**
     * Pages through ids of completed runs, from being the offset and count the page size; in the
     * tests a running token of the same workflow is left out.
     */
    List<String> findCompletedWorkflowTokenIdsOrderedByStartDate(String workflowId, int from, int count);

    void purgeWorkflowTokensByDistinctWorkflowId() throws DunesServerException;

    int purgeWorkflowTokens(List<String> tokenIds) throws DunesServerException;

    void purgeWorkflowTokens(String workflowId, long tokenToRemoveCount) throws DunesServerException;

    Map<String, Long> findWorkflowIdByDistinctWorkflowIdForDelete() throws DunesServerException;

    boolean updateWorkflowTokenRunningInstanceIdIfNotSet(String tokenId, String runningInstanceId);

    boolean adoptWorkflowToken(String tokenId, String newInstanceId, String oldInstanceId);

    boolean adoptWorkflowInput(String wfInputId, String nodeInstanceId);
}
