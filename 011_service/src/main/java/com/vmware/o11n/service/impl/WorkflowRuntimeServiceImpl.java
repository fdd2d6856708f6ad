/*
 * Stores, loads and deletes workflow tokens, sub-workflow token links, user-interaction inputs and
 * their content rows through Spring Data repositories, and starts, debugs, cancels and answers
 * runs through an engine bean fetched lazily. Start and debug requests go through extecuteAs,
 * which reuses or opens a security session for the run-as user, checks Execute rights, calls the
 * engine and then releases only a session it opened itself. Writes usually save the entity, then
 * its content row, then send change notifications for the object and for its parent. Deletes
 * cascade by hand from inputs to finished child tokens to the token's content and operation rows.
 * Cancel and credential changes are not applied here; each is queued as an operation row tied to
 * the token.
 */
package com.vmware.o11n.service.impl;

import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.debugger.DebugOptions;
import ch.dunes.model.task.Task;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.model.workflow.WorkflowTokenHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.PasswordEncryptor;
import ch.dunes.util.StringUtil;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.notification.jms.DunesObjectJMSNotificationHelper;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.context.JMSSessionContext;
import com.vmware.o11n.service.cluster.IClusterFailoverService;
import com.vmware.o11n.service.cluster.VcoServerInstanceIdHolder;
import com.vmware.o11n.service.domain.VmoSubworkflowtoken;
import com.vmware.o11n.service.domain.VmoSubworkflowtokencontent;
import com.vmware.o11n.service.domain.VmoWorkflowinput;
import com.vmware.o11n.service.domain.VmoWorkflowinputcontent;
import com.vmware.o11n.service.domain.VmoWorkflowtoken;
import com.vmware.o11n.service.domain.VmoWorkflowtokencontent;
import com.vmware.o11n.service.domain.VmoWorkflowtokenoperation;
import com.vmware.o11n.service.metrics.MetricAccess;
import com.vmware.o11n.service.repository.SubWorkflowTokenContentRepository;
import com.vmware.o11n.service.repository.SubWorkflowTokenRepository;
import com.vmware.o11n.service.repository.WorkflowInputAssigneeRepository;
import com.vmware.o11n.service.repository.WorkflowInputContentRepository;
import com.vmware.o11n.service.repository.WorkflowInputRepository;
import com.vmware.o11n.service.repository.WorkflowTokenContentRepository;
import com.vmware.o11n.service.repository.WorkflowTokenOperationRepository;
import com.vmware.o11n.service.repository.WorkflowTokenRepository;
import com.vmware.o11n.service.repository.WorkflowTokenSpecs;
import com.vmware.o11n.service.security.AccessRightsVerifier;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;
import com.vmware.o11n.service.support.AuthenticationHelper;
import com.vmware.o11n.service.support.DunesObjectConvertor;
import com.vmware.o11n.service.workflow.runtime.IWorkflowEngine;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.xml.security.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specifications;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default concrete implementation of the IWorkflowRuntimeService.
 * 
 */
@Service("workflowRuntimeService")
@Transactional
public class WorkflowRuntimeServiceImpl implements IWorkflowRuntimeService {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Fallback parent id. getParentId returns it when an execution stack can't be parsed, and
     * deleteComplete never sends a parent-token notification for it.
     */
    private static final String SERVER_OBJECT_ID = "_ROOT";

    /**
     * Not injected. getWorkflowEngine fills this from Bootstrap on first use, so code here reads
     * the engine through that getter and never through the field.
     */
    private IWorkflowEngine workflowEngine;

    /**
     * Sends the object-updated, parent-updated and object-deleted notifications that follow each
     * write or delete below.
     */
    @Autowired
    private DunesObjectJMSNotificationHelper notificationHelper;

    /**
     * Used only by changeWorkflowTokenCredential, to prove the new credentials can log in before
     * they are queued on a token.
     */
    @Autowired
    private AuthenticationHelper authenticationHelper;

    /**
     * Checks Execute rights on a workflow handle before any start or debug request reaches the
     * engine.
     */
    @Autowired
    private AccessRightsVerifier verifier;

    /**
     * Loads an existing session, opens a new one and invalidates it again, all inside extecuteAs.
     */
    @Autowired
    private VcoSecurityService securityService;

    @Autowired
    private WorkflowTokenRepository tokenRepository;
    
    /**
     * Holds the queued "cancel" and "change_credentials" rows. Every row for a token is removed
     * together with that token.
     */
    @Autowired
    private WorkflowTokenOperationRepository workflowTokenOperationRepository;

    /**
     * Holds one content row per workflow token, found by token id. The token's attribute stacks
     * and its recorded size live here.
     */
    @Autowired
    private WorkflowTokenContentRepository contentRepository;

    @Autowired
    private WorkflowInputRepository inputRepository;
    
    @Autowired
    private WorkflowInputAssigneeRepository inputAssigneeRepository;

    @Autowired
    private WorkflowInputContentRepository inputContentRepository;

    /**
     * Each row links a child workflow token (workflowTokenId) to its parent token
     * (parentWfTokenId). The parent/child walks in this class follow these rows.
     */
    @Autowired
    private SubWorkflowTokenRepository subTokenRepository;

    @Autowired
    private SubWorkflowTokenContentRepository subTokenContentRepository;
    
    /**
     * Supplies the current list of orphaned workflow inputs that adoptWorkflowInput checks before
     * it claims one.
     */
    @Autowired
    private IClusterFailoverService clusterFailoverService;
    
    @Autowired
    private VcoServerInstanceIdHolder instanceIdHolder;
    
    /**
     * Receives the submit-rate marks, per-token statistics and token content sizes recorded after
     * starts and content writes.
     */
    @Autowired
    private MetricAccess metrics;


    /**
     * Replaces the autowired repository, so another instance can be wired in by hand. The other
     * setters below work the same way.
     */
    public void setWorkflowTokenOperationRepository(WorkflowTokenOperationRepository repository) {
        this.workflowTokenOperationRepository = repository;
    }

    
    /**
     * Sets the security service to use.
     * 
     * @param securityService Sets the security service to use
     */
    public void setSecurityService(VcoSecurityService securityService) {
        this.securityService = securityService;
    }

    public void setAuthenticationHelper(AuthenticationHelper helper) {
        this.authenticationHelper = helper;
    }

    /**
     * Sets the workflow token repository to use.
     * 
     * @param tokenRepository
     *            Sets the workflow token repository to use
     */
    public void setTokenRepository(WorkflowTokenRepository tokenRepository) {
        this.tokenRepository = tokenRepository;
    }

    public void setNotificationHelper(DunesObjectJMSNotificationHelper notificationHelper) {
        this.notificationHelper = notificationHelper;
    }

    
    
    /**
     * {@inheritDoc}
     */
    public WorkflowToken executeWorkflow(String workflowId, Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context, String triggeredByTaskId)
            throws DunesServerException {
        // A blank triggeredByTaskId makes doExecuteWorkflow call executeNewWorkflow. A non-blank
        // one runs executeNewWorkflowFromTask, which is given no preset token id.
        return doExecuteWorkflow(workflowId, null, parameters, context, triggeredByTaskId);
    }


    public WorkflowToken executeWorkflow(Workflow workflow, Collection<WorkflowTokenAttribute> parameters, WorkflowExecutionSecurityContext context) throws DunesServerException {
        // A null workflow is rejected before its id is read. Otherwise the run gets no preset
        // token id and no triggering task.
        if (workflow != null) {
            return doExecuteWorkflow(workflow.getId(), null, parameters, context, null);
        } else {
            log.error("Can't execute workflow, workflow is null");
            throw new DunesServerException("Can't execute workflow, workflow is null");
        }
    }

    
    /**
     * {@inheritDoc}
     */
    public WorkflowToken executeWorkflow(String workflowId, final String newWorkflowTokenId, final Collection<WorkflowTokenAttribute> parameters,
            final WorkflowExecutionSecurityContext context) throws DunesServerException {
        // Passes the caller-chosen token id on to the engine's executeNewWorkflow. No triggering
        // task is involved.
        return doExecuteWorkflow(workflowId, newWorkflowTokenId, parameters, context, null);
    }
    

    public WorkflowToken executeWorkflow(Workflow workflow, final Collection<WorkflowTokenAttribute> parameters, final WorkflowExecutionSecurityContext context, String title)
            throws DunesServerException {
        // Takes the same path as the three-argument Workflow overload: no preset token id and no
        // triggering task.
        if (workflow != null) {
            return doExecuteWorkflow(workflow.getId(), null, parameters, context, null);
        } else {
            log.error("Can't execute workflow, workflow is null");
            throw new DunesServerException("Can't execute workflow, workflow is null");
        }
    }
    
    
    /**
     * Executes a new workflow.
     *
     * @param workflowId the workflow id. cannot be null
     * @param parameters the execution parameters
     * @param triggerdByTaskId the task id
     * @return a new created {@link WorkflowToken} instance
     * @throws DunesServerException
     */
    private WorkflowToken doExecuteWorkflow(final String workflowId, final String workflowTokenId, final Collection<WorkflowTokenAttribute> parameters,
            final WorkflowExecutionSecurityContext context, final String triggerdByTaskId) throws DunesServerException {
        
        log.debug("--executeWorkflow() called.");

        // A blank id is rejected before extecuteAs runs, so no session is opened or authenticated
        // for a request that can't proceed.
        if (StringUtil.isBlank(workflowId)) {
            log.error("Can't execute workflow, workflowId is null");
            throw new DunesServerException("Can't execute workflow, workflowId is null");
        }

        // The callback gets the token that extecuteAs resolved or authenticated, plus a context
        // rebuilt around it. The rights check and the engine call both use that resolved user, not
        // the caller's raw token.
        return extecuteAs(context, new UserAwareCallback<WorkflowToken>() {
            @Override
            public WorkflowToken executeAs(IVcoUserToken userToken, WorkflowExecutionSecurityContext context) throws DunesServerException {
                // The check sits outside the try, so NotAuthorizedException reaches the caller
                // unchanged. Only engine failures are rewrapped below.
                executeWorkflowSecurityCheck(workflowId, userToken);
                WorkflowToken token = null;
                try {
                    // Chooses the engine entry point. With no task id the optional preset token id
                    // is honoured. With a task id the task variant is used and workflowTokenId
                    // plays no part.
                    if (StringUtil.isBlank(triggerdByTaskId)) {
                        token = getWorkflowEngine().executeNewWorkflow(workflowId, workflowTokenId, parameters, context);
                    } else {
                        token = getWorkflowEngine().executeNewWorkflowFromTask(workflowId, parameters, context, triggerdByTaskId);
                    }
                    // Metrics are recorded only after the engine returns a token. A failed start
                    // throws first and leaves the rate and statistics untouched.
                    metrics.workflowSubmitRate().mark();
                    metrics.workflowStatistics().update(token);
                } catch (DunesServerException ex) {
                    // The engine's exception is logged with its full detail, then replaced by a
                    // generic message without the cause. Callers see only the message text.
                    log.error("Can't execute workflow (Exception in MBean)", ex);
                    throw new DunesServerException("Can't execute workflow (Exception in MBean, see server log for more details)");
                }
                return token;
            }
        });
    }

    private void executeWorkflowSecurityCheck(String workflowId, IVcoUserToken userToken) throws NotAuthorizedException {
        // Rights are checked on a handle typed "Workflow" with the given id. A refusal names the
        // user taken from getVcoUser in the message.
        if (!this.verifier.hasRights(new ModelObjectHandle("Workflow", workflowId), userToken, AccessRightsActions.Execute)) {
            throw new NotAuthorizedException(String.format("User '%s' doesn't have rights to execute the workflow", userToken.getVcoUser()));
        }
    }

    
    /**
     * Debugs a new workflow.
     *
     * @param workflow the workflow to debug
     * @param parameters additional input parameters
     * @param options the debug options
     * @return a new workflow token
     * @throws DunesServerException
     */
    public WorkflowToken debugWorkflow(Workflow workflow, Collection<WorkflowTokenAttribute> parameters,
            WorkflowExecutionSecurityContext context, DebugOptions options) throws DunesServerException {
        if (workflow != null) {
            // Unlike execution, debugging has no task-triggered variant and no preset token id.
            // The workflow and its id are all the engine receives besides the parameters and
            // options.
            return doDebugWorkflow(workflow.getId(), parameters, context, options);
        } else {
            log.error("Can't debug workflow, workflow is null");
            throw new DunesServerException("Can't debug workflow, workflow is null");
        }
    }

    
    private WorkflowToken doDebugWorkflow(final String workflowId, final Collection<WorkflowTokenAttribute> parameters, 
            final WorkflowExecutionSecurityContext context, final DebugOptions options)
    throws DunesServerException {
        log.debug("--debugWorkflow() called.");

        // As with execution, a blank id stops the request before any session work begins.
        if (StringUtil.isBlank(workflowId)) {

            log.error("Can't debug workflow, workflowId is null");
            throw new DunesServerException("Can't debug workflow, workflowId is null");
        }

        return extecuteAs(context, new UserAwareCallback<WorkflowToken>() {
            @Override
            public WorkflowToken executeAs(IVcoUserToken userToken, WorkflowExecutionSecurityContext context) throws DunesServerException {
                executeWorkflowSecurityCheck(workflowId, userToken);
                try {
                    // Same order as execution: rights check, engine call, then metrics. The
                    // engine's debugNewWorkflow also receives the DebugOptions.
                    WorkflowToken token = getWorkflowEngine().debugNewWorkflow(workflowId, parameters, context, options);
                    metrics.workflowSubmitRate().mark();
                    metrics.workflowStatistics().update(token);
                    return token;
                } catch (DunesServerException ex) {
                    log.error("Can't debug workflow", ex);
                    throw new DunesServerException("Can't debug workflow (See server log for more details)");
                }
            }
        });
    }

    
    
    /**
     * The unit of work that extecuteAs runs once it holds an authenticated token. T is the value
     * passed back; cancelWorkflow uses Object and returns null.
     */
    private static interface UserAwareCallback<T> {
        T executeAs(IVcoUserToken userToken, WorkflowExecutionSecurityContext context) throws DunesServerException;
    }

    /**
     * Resolves a usable token in two steps. First, if the run-as user is an IVcoUserToken with a
     * session id, the token stored for that session is used. Otherwise the user is authenticated,
     * and the new session is invalidated in the finally block. Example: a token with session "s1"
     * whose lookup succeeds is used as is, and nothing is released. A plain IUserToken is
     * authenticated, and its session is released even if the callback throws.
     */
    private <T> T extecuteAs(WorkflowExecutionSecurityContext originalContext, UserAwareCallback<T> callback) throws DunesServerException {
        IUserToken userToken = originalContext.getRunAsUser();
        // A context without a run-as user fails here, before any security call. cancelWorkflow
        // builds its context from the user token it is given, so a null user there fails at this
        // point too.
        if (userToken == null) {
            log.error("Can't execute workflow, no user token");
            throw new DunesServerException("Can't execute workflow, no user token");
        }

        String sessionToRelease = null;
        IVcoUserToken token = null;
        if (userToken instanceof IVcoUserToken) {
            // check if user already has an open session and create the context out of it
            IVcoUserToken vcoToken = (IVcoUserToken) userToken;
            // If the session lookup yields null, token stays null and the block below
            // authenticates afresh.
            if (null != vcoToken.getSessionId()) {
                token = this.securityService.loadTokenForSession(vcoToken.getSessionId());
            }
        }
        // if the context token doesn't have an open session, authenticate and release the session after execute
        if (null == token) {
            // The Spring BadCredentialsException must be caught before RuntimeException, because
            // it is a subclass of it. It becomes the ch.dunes type with the message only; any
            // other runtime failure is wrapped with its cause.
            try {
                token = this.securityService.authenticate(userToken, true);
                // Remembering the session id marks this session as owned by this call, so the
                // finally block releases it.
                sessionToRelease = token.getSessionId();
            } catch (BadCredentialsException e) {
                throw new ch.dunes.util.BadCredentialsException(e.getMessage());
            } catch (RuntimeException e) {
                throw new DunesServerException(e.getMessage(), e);
            }
        }

        try {
            // The new context is derived from the original but carries the resolved token, so
            // downstream engine code sees the authenticated user.
            return callback.executeAs(token, WorkflowExecutionSecurityContext.createNew(originalContext, token));
        } finally {
            // Only a session opened in this call is invalidated. A session the caller already had
            // stays open after the call.
            if (null != sessionToRelease) {
                this.securityService.invalidateUserSession(sessionToRelease, null);
            }
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    public void cancelWorkflow(WorkflowToken token, IUserToken userToken) throws DunesServerException {
        // A null token is ignored without error. Otherwise cancellation goes through the id-based
        // overload.
        if (token != null) {
            cancelWorkflow(token.getId(), userToken);
        }
    }

    public void cancelWorkflow(final String tokenId, final IUserToken userToken) throws DunesServerException {

        log.trace("--cancelWorkflow() called.");
        // A null id is ignored. The method reports nothing about whether a cancel was queued.
        if (tokenId != null) {

            extecuteAs(WorkflowExecutionSecurityContext.createNew(null, userToken), new UserAwareCallback<Object>() {
                @Override
                public Object executeAs(IVcoUserToken userToken, WorkflowExecutionSecurityContext context) throws DunesServerException {
                    // A token that is missing or already in a finished state gets no operation
                    // row, so cancelling it does nothing.
                    VmoWorkflowtoken  token = WorkflowRuntimeServiceImpl.this.tokenRepository.findOne(tokenId);
                    if (token == null || token.toModel().isFinishedState()) {
                        return null;
                    }
                    
                    // Cancellation is only recorded as an operation row named "cancel". The token
                    // itself is not changed by this method.
                    VmoWorkflowtokenoperation operation = new VmoWorkflowtokenoperation();
                    operation.setOperation("cancel");
                    // The requester is stored as the user's display name when getVcoUser is set,
                    // and otherwise as the principal's toString value.
                    if (userToken.getVcoUser() != null) {
                        operation.setUserId(userToken.getVcoUser().getDisplayName());
                    } else {
                        operation.setUserId (userToken.getPrincipal().toString());
                    }
                    operation.setWorkflowToken(token);
                    
                    // saveAndFlush writes the row at once within the current transaction instead
                    // of waiting for commit-time flushing.
                    workflowTokenOperationRepository.saveAndFlush(operation);
                    return null;
                }
            });
        }
    }

    public void answerWorkflowInput(String wfInputId, Collection<WorkflowTokenAttribute> attributes, String userName, String tenantId)
        throws DunesServerException {
        // The two null checks give separate messages: a missing input id is reported before
        // missing attributes. No session or rights check is done here; userName and tenantId go to
        // the engine as given.
        if (wfInputId != null) {
            if (attributes != null) {
                try {
                    // As with execution, engine failures are logged in full and rethrown with a
                    // generic message and no cause attached.
                    getWorkflowEngine().answerWorkflowInput(wfInputId, attributes, userName, tenantId);
                } catch (DunesServerException ex) {
                    log.error("Can't answer workflow input (Exception in MBean)", ex);
                    throw new DunesServerException("Can't answer workflow input (Exception in MBean, see server log for more details)");
                }
            } else {
                log.error("Can't answer workflow input, no attribute");
                throw new DunesServerException("Can't answer workflow input, no attribute");
            }
        } else {
            log.error("Can't answer workflow input, no workflow input");
            throw new DunesServerException("Can't answer workflow input, no workflow input");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public WorkflowToken getWorkflowTokenForId(String id) throws DunesServerException {
        WorkflowToken retToken = null;
        // A null id or a missing row gives null. Repository exceptions are not caught on this path
        // and reach the caller.
        VmoWorkflowtoken entity = findWorkflowTokenForId(id);
        if (entity != null) {
            retToken = entity.toModel();
        }
        return retToken;
    }

    /**
     * {@inheritDoc}
     */
    public String getWorkflowTokenStateForId(String id) throws DunesServerException {
        VmoWorkflowtoken entity = findWorkflowTokenForId(id);
        if (entity != null) {
            // Returns only the stored current item state, without building the full model. It is
            // null when the token is missing.
            return entity.getCurrentItemState();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public WorkflowToken insertWorkflowToken(WorkflowToken token, WorkflowTokenContent content, WorkflowExecutionSecurityContext ctx) throws DunesServerException {
        WorkflowToken retToken = null;
        if (token != null) {
            // The token is saved and flushed first, so the id read back from the saved entity can
            // be written into the content row.
            try {
                VmoWorkflowtoken entity = new VmoWorkflowtoken();
                
                entity.fromModel(token);
                entity = this.tokenRepository.saveAndFlush(entity);

                // insert into content table
                WorkflowTokenContent newContent = new WorkflowTokenContent("_none_");
                // The content row is built fresh under the fixed name "_none_". Only the attribute
                // stacks are copied from the caller's content, tied to the saved token's id. A
                // null content argument throws here, and the catch below turns that into a null
                // result.
                newContent.setWorkflowTokenId(entity.getId());
                newContent.setXmlAttributeStacks(content.getXmlAttributeStacks());
                VmoWorkflowtokencontent wtc = new VmoWorkflowtokencontent();
                wtc.fromModel(newContent);
                // The size comes from the content entity after fromModel, and the metric is
                // recorded before that row is saved.
                this.metrics.workflowStatistics().updateTokenSize(newContent.getWorkflowTokenId(), wtc.getSize());
                this.contentRepository.saveAndFlush(wtc);
                retToken = entity.toModel();
                
                // The principal is cast to String. A principal of another type throws
                // ClassCastException, which the catch below turns into a null result after both
                // rows were already saved.
                JMSSessionContext jmsCtx = new JMSSessionContext(ctx.getSessionId(),
                                                                 ctx.getClientId(),
                                                                 (String) ctx.getRunAsUser().getPrincipal());
                // notify
                this.notificationHelper.notifyDunesParentObjectUpdated(getParentId(entity), true, jmsCtx);
                
                // if there's a parent workflow token, notify for that token too
                String parentWfTokenId = getWorkflowTokenParentId(entity);
                // Two parent notifications can go out. First comes the workflow id from the
                // token's execution stack, or _ROOT if that can't be parsed. Second, if a
                // sub-token link names this token as a child, comes the parent token id.
                if (null != parentWfTokenId) {
                    this.notificationHelper.notifyDunesParentObjectUpdated(parentWfTokenId, true, jmsCtx);
                }
            } catch (Exception ex) {
                // Any failure, including a null context, yields null with a warning instead of an
                // exception. Callers must treat null as "not inserted".
                retToken = null;
                log.warn("Unable to insert a WorkflowToken / WorkflowTokenContent", ex);
            }
        }
        return retToken;
    }

    /**
     * {@inheritDoc}
     */
    public void updateWorkflowTokenOnly(WorkflowToken token) throws DunesServerException {
        if (token != null) {
            try {
                // Only the token row is rewritten, and its content row is left as is. A missing
                // row means no write and no notification, and failures are only logged.
                VmoWorkflowtoken entity = findWorkflowTokenForId(token.getId());
                if (entity != null) {
                    entity.fromModel(token);
                    this.tokenRepository.saveAndFlush(entity);

                    // notify
                    this.notificationHelper.notifyDunesObjectUpdated(token, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to update a WorkflowToken", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void updateWorkflowTokenStackForDisplayOnly(WorkflowToken token) throws DunesServerException {
        if (token != null) {
            try {
                VmoWorkflowtoken entity = findWorkflowTokenForId(token.getId());
                if (entity != null) {
                    // Only the display stack field is copied onto the stored row, so other fields
                    // of the passed model are not persisted. The notification still carries the
                    // whole model token.
                    entity.setItemStackForDisplay(token.getItemStackForDisplay());
                    this.tokenRepository.saveAndFlush(entity);

                    // notify
                    this.notificationHelper.notifyDunesObjectUpdated(token, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to update a WorkflowToken", ex);
            }
        }
    }

    
    /**
     * {@inheritDoc}
     */
    public void deleteWorkflowToken(WorkflowToken token) throws DunesServerException {
        if (token != null) {
            try {
                // Deletes the token with its inputs, finished child tokens and child links.
                // Failures are logged and not rethrown.
                VmoWorkflowtoken entity = findWorkflowTokenForId(token.getId());
                if (entity != null) {
                    // remove dependencies
                    deleteComplete(entity, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete WorkflowToken ('" + token.getId() + "')", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deleteTokensForWorkflow(String workflowId) throws DunesServerException {
        // Matches tokens whose execution stack starts with workflowId and that have a start date,
        // oldest first. There is no catch, so the first failing delete stops the loop and the rest
        // stay in place.
        List<VmoWorkflowtoken> tokens = findWorkflowTokensForWorkflowId(workflowId);
        for (VmoWorkflowtoken token : tokens) {
            deleteComplete(token, false);
        }
    }

    @Transactional(readOnly = true)
    public Collection<WorkflowToken> getWorkflowTokensForTaskId(String taskId) throws DunesServerException {
        Collection<WorkflowToken> retCol = null;
        // A null taskId returns null rather than an empty collection. Only a query or conversion
        // failure returns an empty list.
        if (taskId != null) {
            try {
                List<VmoWorkflowtoken> tokens = this.tokenRepository.findByTaskId(taskId);
                retCol = DunesObjectConvertor.convertEntityToModelObjects(tokens);
            } catch (Exception ex) {
                retCol = new ArrayList<WorkflowToken>();
                log.warn("Unable to find all workflow tokens for a task id", ex);
            }
        }
        return retCol;
    }

    @Transactional(readOnly = true)
    public Collection<WorkflowToken> getWorkflowTokensForParentWorkflowTokenId(String id) throws DunesServerException {
        // Children are found through link rows where this token is the parent, then each linked
        // token is loaded. A link whose token no longer exists is skipped. A null id gives an
        // empty, sorted list.
        List<WorkflowToken> retTokens = new ArrayList<WorkflowToken>();

        Collection<VmoSubworkflowtoken> subTokens = findSubWorkflowTokensForParentWorkflowTokenId(id);
        if (subTokens != null) {
            for (VmoSubworkflowtoken subToken : subTokens) {
                try {
                    VmoWorkflowtoken linkedToken = this.tokenRepository.findOne(subToken.getWorkflowTokenId());
                    if (linkedToken != null) {
                        retTokens.add(linkedToken.toModel());
                    }
                } catch (Exception ex) {
                    log.warn("Can't load linked token", ex);
                }
            }
        }
        // sort tokens
        Collections.sort(retTokens, new Comparator<WorkflowToken>() {
            public int compare(WorkflowToken o1, WorkflowToken o2) {
                return o1.getStartDate().compareTo(o2.getStartDate());
            }
        });
        
        return retTokens;
    }

    @Transactional(readOnly = true)
    public Collection<WorkflowToken> getWorkflowTokensForRootWorkflowId(String id) throws DunesServerException {
        Collection<WorkflowToken> retCol = null;
        // A null id returns null. Otherwise all started tokens whose execution stack begins with
        // the id are returned, oldest first.
        if (id != null) {
            try {
                retCol = DunesObjectConvertor.convertEntityToModelObjects(findWorkflowTokensForWorkflowId(id));
            } catch (Exception ex) {
                retCol = new ArrayList<WorkflowToken>();
                log.warn("Unable to find all workflow tokens for a root workflow id", ex);
            }
        }

        return retCol;
    }

    /**
     * {@inheritDoc}
     */
    public void deleteCompletedWorkflowTokensForRootWorkflowId(String id) throws DunesServerException {
        if (id != null) {
            try {
                // fetch all matching tokens at once, then delete them one by one
                final List<VmoWorkflowtoken> tokens = this.tokenRepository.findAll(Specifications.where(WorkflowTokenSpecs.tokenExecutionStackStartsWith(id))
                        .and(WorkflowTokenSpecs.tokenIsInFinishedState()));
                
                if (null != tokens) {
                    for (VmoWorkflowtoken token : tokens) {
                        // Each delete gets its own try, so one failing token is logged and the
                        // loop moves on to the next.
                        try {
                            deleteComplete(token, false);
                        } catch (Exception ex) {
                            log.error("Unable to remove a WorkflowToken (Ex : " + ex + ")");
                        }
                    }
                    // notify
                    this.notificationHelper.notifyDunesParentObjectUpdated(id, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete all completed workflow tokens for a root workflow id", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public SubWorkflowToken getSubWorkflowTokenForId(String id) throws DunesServerException {

        SubWorkflowToken retSubToken = null;
        // findSubWorkflowTokenForId swallows lookup errors, so both a missing row and a failed
        // query give null here.
        VmoSubworkflowtoken entity = findSubWorkflowTokenForId(id);
        if (entity != null) {
            retSubToken = entity.toModel();
        }
        return retSubToken;
    }

    /**
     * {@inheritDoc}
     */
    public SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken token, SubWorkflowTokenContent content) throws DunesServerException {
        SubWorkflowToken retSubToken = null;
        if (token != null) {
            try {
                // insert into token table
                VmoSubworkflowtoken entity = new VmoSubworkflowtoken();
                entity.fromModel(token);
                // Uses save, not saveAndFlush, so the link row may only reach the database at
                // flush or commit. The generated id is still available for the content row.
                entity = this.subTokenRepository.save(entity);

                // insert into content table
                VmoSubworkflowtokencontent newContent = new VmoSubworkflowtokencontent();
                // The content row is keyed to the new link's id and takes only the caller's
                // attribute stacks. Unlike insertWorkflowToken, no notification is sent.
                newContent.setSubWorkflowTokenId(entity.getId());
                newContent.setXmlContent(content.getXmlAttributeStacks());
                this.subTokenContentRepository.save(newContent);

                retSubToken = entity.toModel();
            } catch (Exception ex) {
                retSubToken = null;
                log.warn("Unable to insert a SubWorkflowToken / SubWorkflowTokenContent", ex);
            }
        }
        return retSubToken;
    }

    /**
     * {@inheritDoc}
     */
    public void updateSubWorkflowTokenOnly(SubWorkflowToken token) throws DunesServerException {
        if (token != null) {
            try {
                // Only the link row is rewritten, with no content change. A missing row means no
                // write and no notification.
                VmoSubworkflowtoken entity = findSubWorkflowTokenForId(token.getId());
                if (entity != null) {
                    entity.fromModel(token);
                    this.subTokenRepository.save(entity);

                    // notify
                    this.notificationHelper.notifyDunesObjectUpdated(token, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to update a SubWorkflowToken", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deleteSubWorkflowToken(SubWorkflowToken token) throws DunesServerException {
        if (token != null) {
            try {
                VmoSubworkflowtoken entity = findSubWorkflowTokenForId(token.getId());
                if (entity != null) {
                    // Removes the link row and its content. The child workflow token that the link
                    // points to is not deleted.
                    deleteWithContent(entity, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete SubWorkflowToken ('" + token.getId() + "')", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public Collection<SubWorkflowToken> getAllSubWorkflowTokens() throws DunesServerException {
        Collection<SubWorkflowToken> retCol = null;
        try {
            // Loads every link row in the table, with no filter.
            retCol = DunesObjectConvertor.convertEntityToModelObjects(this.subTokenRepository.findAll());
        } catch (Exception ex) {
            retCol = new ArrayList<SubWorkflowToken>();
            log.warn("Unable to find all sub workflow tokens", ex);
        }
        return retCol;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public Collection<SubWorkflowToken> getSubWorkflowTokensForWorkflowId(String id) throws DunesServerException {
        Collection<SubWorkflowToken> retCol = null;
        try {
            retCol = DunesObjectConvertor.convertEntityToModelObjects(this.subTokenRepository.findByWorkflowId(id));
        } catch (Exception ex) {
            retCol = new ArrayList<SubWorkflowToken>();
            log.warn("Unable to find all sub workflow tokens", ex);
        }
        return retCol;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public Collection<SubWorkflowToken> getSubWorkflowTokensForWorkflowTokenId(String id) throws DunesServerException {
        Collection<SubWorkflowToken> retCol = null;
        try {
            // Returns the link rows where this id is the child token. The next method returns the
            // rows where it is the parent.
            Collection<VmoSubworkflowtoken> list = this.subTokenRepository.findByWorkflowTokenId(id);
            retCol = DunesObjectConvertor.convertEntityToModelObjects(list);
        } catch (Exception ex) {
            retCol = new ArrayList<SubWorkflowToken>();
            log.warn("Unable to find all sub workflow tokens", ex);
        }
        return retCol;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public Collection<SubWorkflowToken> getSubWorkflowTokensForParentWorkflowTokenId(String id) throws DunesServerException {
        Collection<SubWorkflowToken> retCol = null;
        try {
            Collection<VmoSubworkflowtoken> list = this.subTokenRepository.findByParentWfTokenId(id);
            retCol = DunesObjectConvertor.convertEntityToModelObjects(list);
        } catch (Exception ex) {
            retCol = new ArrayList<SubWorkflowToken>();
            log.warn("Unable to find all sub workflow tokens", ex);
        }
        return retCol;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken token) throws DunesServerException {
        SubWorkflowTokenContent retSubTokenContent = null;
        if (token != null) {
            try {
                // The content is found by the sub-token's id, and at most one row comes back.
                VmoSubworkflowtokencontent content = this.subTokenContentRepository.findBySubWorkflowTokenId(token.getId());
                if (content != null) {
                    retSubTokenContent = content.toModel();
                }
            } catch (Exception ex) {
                retSubTokenContent = null;
                log.warn("Unable to get sub workflow token content for subWorkflowTokenId '" + token.getId() + "'", ex);
            }
        }
        return retSubTokenContent;
    }

    /**
     * {@inheritDoc}
     */
    public void updateSubWorkflowTokenWithContent(SubWorkflowToken token, SubWorkflowTokenContent content) throws DunesServerException {
        // Only content is null-checked. A null token throws inside the try, and that failure is
        // just logged.
        if (content != null) {
            try {
                // updating both contents and objects in the same transaction

                // update token
                VmoSubworkflowtoken entity = findSubWorkflowTokenForId(token.getId());
                if (entity != null) {
                    entity.fromModel(token);
                    this.subTokenRepository.save(entity);
                }

                // update token content
                VmoSubworkflowtokencontent contentEntity = findSubWorkflowTokenContentForId(content.getId());
                if (contentEntity != null) {
                    contentEntity.fromModel(content);
                    this.subTokenContentRepository.save(contentEntity);
                }

                // notify
                this.notificationHelper.notifyDunesObjectUpdated(token, false);
            } catch (Exception ex) {
                log.warn("Unable to update sub workflow token content for id '" + content.getId() + "'", ex);
            }
        }
    }

    
    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public WorkflowInput getWorkflowInputForId(String id) throws DunesServerException {
        WorkflowInput retWorkflowInput = null;
        // Lookup errors are swallowed by findWorkflowInputForId, so a failure reads the same as a
        // missing input.
        VmoWorkflowinput entity = findWorkflowInputForId(id);
        if (entity != null) {
            retWorkflowInput = entity.toModel();
        }
        return retWorkflowInput;
    }

    @Transactional(readOnly = true)
    public Collection<WorkflowInput> getAllWorkflowInputs() throws DunesServerException {

        Collection<WorkflowInput> result = null;
        try {

            // Every input is loaded, then its token is fetched one query at a time. An input whose
            // token no longer exists is dropped from the result.
            Collection<WorkflowInput> wfInputs = DunesObjectConvertor.convertEntityToModelObjects(this.inputRepository.findAll());

            result = new ArrayList<WorkflowInput>(wfInputs.size());

            for (WorkflowInput wfInput : wfInputs) {
                WorkflowToken wfToken = this.getWorkflowTokenForId(wfInput.getWorkflowTokenId());
                if (wfToken != null) {
                    // The workflow id is taken as the first id of the token's execution stack and
                    // set on the input model before it is returned.
                    String wfId = wfToken.getExecutionStack().getFirstStackId();
                    wfInput.setWorkflowId (wfId);
                    result.add(wfInput);
                }
            }

        } catch (Exception ex) {
            result = new ArrayList<WorkflowInput>();
            log.warn("Unable to find all workflow inputs", ex);
        }
        return result;
    }

    @Transactional(readOnly = true)
    public Collection<WorkflowInput> getAllWorkflowInputsForWorkflowId(String workflowId) throws DunesServerException {

        Collection<WorkflowInput> result = null;
        try {

            // The workflow filter is applied in memory after loading every input and its token,
            // not in the query.
            Collection<WorkflowInput> wfInputs = DunesObjectConvertor.convertEntityToModelObjects(this.inputRepository.findAll());
            
            result = new ArrayList<WorkflowInput>(wfInputs.size());
            
            for (WorkflowInput wfInput : wfInputs) {
                WorkflowToken wfToken = this.getWorkflowTokenForId(wfInput.getWorkflowTokenId());
                
                // skip inputs whose workflow token no longer exists
                if (wfToken != null) {
                    String wfId = wfToken.getExecutionStack().getFirstStackId();
                    if (wfId.equals(workflowId)) {
                        result.add(wfInput);
                    }
                }
            }

        } catch (Exception ex) {
            result = new ArrayList<WorkflowInput>();
            log.warn("Unable to find all workflow inputs", ex);
        }
        return result;
    }

    @Transactional(readOnly = true)
    public List<WorkflowInput> getWorkflowInputForIds(List<String> ids) throws DunesServerException {
        // A null or empty id list returns an immutable empty list without any query. A query
        // failure returns a mutable empty list instead.
        if (ids!=null && !ids.isEmpty()) {
        
	        List<WorkflowInput> retCol = null;
	        try {
	            retCol = DunesObjectConvertor.convertEntityToModelObjects(this.inputRepository.findAllByIds(ids));
	        } catch (Exception ex) {
	            retCol = new ArrayList<WorkflowInput>();
	            log.warn("Unable to find all workflow inputs", ex);
	        }
	        return retCol;
        }
        return Collections.<WorkflowInput>emptyList();
    }
    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public Collection<WorkflowInput> getWorkflowInputs(int state) throws DunesServerException {
        Collection<WorkflowInput> retCol = null;
        try {
            // The int state is wrapped as a BigDecimal to match the repository's parameter type.
            // For example, state 2 queries BigDecimal 2.
            retCol = DunesObjectConvertor.convertEntityToModelObjects(this.inputRepository.findByInputState(new BigDecimal(state)));
        } catch (Exception ex) {
            retCol = new ArrayList<WorkflowInput>();
            log.warn("Unable to find all workflow inputs", ex);
        }
        return retCol;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public WorkflowInput getWorkflowInputForWorkflowTokenId(String tokenId) throws DunesServerException {
        WorkflowInput retWfInput = null;
        if (tokenId != null) {
            try {
                // Several inputs may exist for one token, but only the first in repository order
                // is returned.
                List<VmoWorkflowinput> inputs = this.inputRepository.findByWorkflowTokenId(tokenId);
                if (inputs != null && !inputs.isEmpty()) {
                    retWfInput = inputs.iterator().next().toModel();
                }
            } catch (Exception ex) {
                retWfInput = null;
                log.warn("Unable to find workflow inputs for a workflow token", ex);
            }
        }
        return retWfInput;
    }

    /**
     * {@inheritDoc}
     */
    public WorkflowInput insertNewWorkflowInput(WorkflowInput wfInput, WorkflowInputContent wfInputContent) throws DunesServerException {
        WorkflowInput retWfInput = null;
        // Both the input and its content are required. If either is null, nothing is stored and
        // null is returned.
        if (wfInput != null && wfInputContent != null) {
            try {
                // insert wfInput
                VmoWorkflowinput input = new VmoWorkflowinput();
                input.fromModel(wfInput);
                // The input is saved and flushed first, so its id can be set on the caller's
                // content model before the content row is built.
                input = this.inputRepository.saveAndFlush(input);

                // insert wfInputContent
                VmoWorkflowinputcontent wic = new VmoWorkflowinputcontent();
                wfInputContent.setWorkflowInputId(input.getId());
                wic.fromModel(wfInputContent);
                this.inputContentRepository.saveAndFlush(wic);

                // notify
                this.notificationHelper.notifyDunesParentObjectUpdated(getParentId(input), false);

                retWfInput = input.toModel();
            } catch (Exception ex) {
                retWfInput = null;
                log.warn("Unable to insert a WorkflowInput / WorkflowInputContent", ex);
            }
        }
        return retWfInput;
    }

    /**
     * {@inheritDoc}
     */
    public void updateWorkflowInputOnly(WorkflowInput wfInput) throws DunesServerException {
        if (wfInput != null) {
            try {
                // Only the input row changes. A missing row means no write and no notification.
                VmoWorkflowinput entity = findWorkflowInputForId(wfInput.getId());
                if (entity != null) {
                    entity.fromModel(wfInput);
                    this.inputRepository.saveAndFlush(entity);

                    // notify
                    this.notificationHelper.notifyDunesObjectUpdated(wfInput, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to update a WorkflowInput", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deleteWorkflowInput(WorkflowInput wfInput) throws DunesServerException {
        if (wfInput != null) {
            try {
                // The input row is deleted by id first, then its content row. No notification is
                // sent.
                delete(wfInput.getId());
            } catch (Exception ex) {
                log.warn("Unable to delete WorkflowInput ('" + wfInput.getId() + "')", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public WorkflowInputContent getWorkflowInputContent(WorkflowInput wfInput) throws DunesServerException {
        WorkflowInputContent retContent = null;
        if (wfInput != null) {
            try {
                // Content is found by the input's id, and at most one row comes back.
                VmoWorkflowinputcontent content = this.inputContentRepository.findByWorkflowInputId(wfInput.getId());
                if (content != null) {
                    retContent = content.toModel();
                }
            } catch (Exception ex) {
                retContent = null;
                log.warn("Unable to find workflow input content for a workflow input", ex);
            }
        }
        return retContent;
    }

    /**
     * {@inheritDoc}
     */
    public void updateWorkflowInputWithContent(WorkflowInput wfInput, WorkflowInputContent wfInputContent) throws DunesServerException {
        // Both rows are looked up before either write. A null wfInput throws inside the try, and
        // that failure is only logged.
        if (wfInputContent != null) {
            try {
                // updating both contents and objects in the same transaction

                // update wfInput
                VmoWorkflowinput entity = findWorkflowInputForId(wfInput.getId());

                // update wfInputContent
                VmoWorkflowinputcontent contentEntity = findWorkflowInputContentForId(wfInputContent.getId());

                if (entity != null) {
                    entity.fromModel(wfInput);
                    // The input row is flushed at once, but the content row uses save and is
                    // written at flush or commit.
                    this.inputRepository.saveAndFlush(entity);
                }
                if (contentEntity != null) {
                    contentEntity.fromModel(wfInputContent);
                    this.inputContentRepository.save(contentEntity);
                }

                // notify
                this.notificationHelper.notifyDunesObjectUpdated(wfInput, false);
            } catch (Exception ex) {
                log.warn("Unable to update workflow input content for id '" + wfInputContent.getId() + "'", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true)
    public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken wfToken) throws DunesServerException {
        WorkflowTokenContent retTokenContent = null;
        if (wfToken != null) {
            try {
                // Content is found by the token's id, and at most one row comes back.
                VmoWorkflowtokencontent content = this.contentRepository.findByWorkflowTokenId(wfToken.getId());
                if (content != null) {
                    retTokenContent = content.toModel();
                }
            } catch (Exception ex) {
                retTokenContent = null;
                log.warn("Unable to get workflow token content for workflowTokenId '" + wfToken.getId() + "'", ex);
            }
        }
        return retTokenContent;
    }

    /**
     * {@inheritDoc}
     */
    public void updateWorkflowTokenWithContent(WorkflowToken token, WorkflowTokenContent wfTokenContent) throws DunesServerException {
        if (wfTokenContent != null) {
            try {
                // updating both contents and objects in the same transaction

                // update token
                VmoWorkflowtoken entity = findWorkflowTokenForId(token.getId());
                if (entity != null) {
                    entity.fromModel(token);
                    this.tokenRepository.saveAndFlush(entity);
                }

                // update content
                VmoWorkflowtokencontent contentEntity = findWorkflowTokenContentForId(wfTokenContent.getId());
                if (contentEntity != null) {
                    contentEntity.fromModel(wfTokenContent);
                    this.contentRepository.saveAndFlush(contentEntity);
                }

                // notify
                this.notificationHelper.notifyDunesObjectUpdated(token, false);
                // The size metric is refreshed only when both the token and its content row were
                // found.
                if (entity != null && contentEntity != null) {
                    this.metrics.workflowStatistics().updateTokenSize(entity.getId(), contentEntity.getSize());
                }
            } catch (Exception ex) {
                log.warn("Unable to update workflow token content for id '" + wfTokenContent.getId() + "'", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void changeWorkflowTokenCredential(String wfTokenId, IUserToken user) throws DunesServerException {
        // A null token id or a null user returns without error, and so does a token id with no
        // stored token.
        if (wfTokenId != null) {
            if (user != null) {
                String username = String.valueOf(user.getPrincipal());
                try {
                    VmoWorkflowtoken entity = findWorkflowTokenForId(wfTokenId);
                    if (entity != null) {
                        Exception loginError = null;
                        // Login errors are captured rather than thrown, so the message below can
                        // name the user whose credentials failed.
                        try {
                            authenticationHelper.authenticateUser(user);
                        } catch (Exception e) {
                            loginError = e;
                        }
                        if (loginError == null) {
                            VmoWorkflowtokenoperation operation = new VmoWorkflowtokenoperation();
                            operation.setOperation("change_credentials");
                            
                            // The user token is stored as an operation parameter. It is
                            // Java-serialized, Base64-encoded, then passed through
                            // PasswordEncryptor.encrypt. A token that can't be serialized fails
                            // here and reaches the generic catch below.
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                            ObjectOutputStream objStream = new ObjectOutputStream(outStream);
                            objStream.writeObject(user);
                            objStream.close();
                            
                            String serializedUser = Base64.encode(outStream.toByteArray());
                            operation.setParameters(PasswordEncryptor.encrypt(serializedUser));
                            operation.setWorkflowToken(entity);
                            
                            this.workflowTokenOperationRepository.saveAndFlush(operation);
                        } else {
                            // The reason is appended only when the login exception carried a
                            // message.
                            if (loginError.getMessage() == null) {
                                throw new DunesServerException("Unable to login new credential '" + username + "'");
                            } else {
                                throw new DunesServerException("Unable to login new credential '" + username + "', reason : " + loginError.getMessage());
                            }
                        }
                    }
                } catch (DunesServerException ex) {
                    // The login-failure exception is rethrown as is, so its specific message isn't
                    // replaced by the generic one in the next catch.
                    throw ex;
                } catch (Exception ex) {
                    log.warn("Unable to change WorkflowToken credential", ex);
                    throw new DunesServerException("Unable to change credential to '" + username + "'");
                }
            }
        }
    }

    @Transactional(readOnly = true)
    public long getChildsCountForWorkflow(Workflow workflow) throws DunesServerException {
        long result = 0;
        if (workflow != null && workflow.getId() != null) {
            try {
                // Counts tokens whose execution stack starts with the workflow id and that have a
                // start date. A null workflow, a null id or a failed query gives 0.
                result = this.tokenRepository.count(Specifications.where(WorkflowTokenSpecs.tokenExecutionStackStartsWith(workflow.getId()))
                        .and(WorkflowTokenSpecs.tokenStartDateIsNotNull()));
            } catch (Exception ex) {
                result = 0;
                log.warn("Unable to get childs counts for a workflow", ex);
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    public long getChildsCountForWorkflowToken(WorkflowToken token) throws DunesServerException {
        long result = 0;
        if (token != null && token.getId() != null) {
            try {
                // Counts link rows that name this token as their parent. A null token, a null id
                // or a failed query gives 0.
                result = this.subTokenRepository.count(WorkflowTokenSpecs.subTokenHasParentWfTokenId(token.getId()));
            } catch (Exception ex) {
                result = 0;
                log.warn("Unable to get childs counts for a workflow token", ex);
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    public long getChildsCountForTask(Task task) throws DunesServerException {
        long result = 0;
        if (task != null && task.getId() != null) {
            try {
                // Counts tokens tied to the task id. A null task, a null id or a failed query
                // gives 0.
                result = this.tokenRepository.count(WorkflowTokenSpecs.tokenIsForTask(task.getId()));
            } catch (Exception ex) {
                result = 0;
                log.warn("Unable to get childs counts for a workflow token", ex);
            }
        }
        return result;
    }
    
    
    
    @Override
    public List<String> findCompletedWorkflowTokenIdsOrderedByStartDate(String workflowId, int from, int count) {
        // Paging arguments go to the repository unchanged.
        return this.tokenRepository.findCompletedWorkflowTokenIdsOrderedByStartDate(workflowId, from, count);
    }
    
    
    @Override
    public void purgeWorkflowTokensByDistinctWorkflowId() throws DunesServerException {
        
    }
    
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public int purgeWorkflowTokens(List<String> tokenIds) throws DunesServerException {
        // Runs inside the caller's transaction, or a new one. The result is the number of rows
        // removed from the token table only.
        return deleteWorkflowTokenInBatch(tokenIds);
    }


    public void purgeWorkflowTokens(final String workflowId, final long tokenToRemoveCount) throws DunesServerException {
        throw new UnsupportedOperationException();
    }

    
    @Transactional(readOnly = true)
    @Override
    public Map<String, Long> findWorkflowIdByDistinctWorkflowIdForDelete() throws DunesServerException {

        Map<String, Long> executionIdsToDelete = new HashMap<String, Long>();
        try {

            this.log.info("Search for workflowTokens to purge ...");
            long before = System.currentTimeMillis();

            // A policy value of 0 or less turns purging off, and the method returns an empty map.
            int maxTokens = PolicyConstants.getMaxTaskWorkflowTokens();
            if (maxTokens > 0) {
                // here we fetch all executionStacks that have more tokens than 'maxTokens'
                List<Object[]> executionIds = this.tokenRepository.findDistinctWorkflowIdStacksForFinishedTokens(maxTokens);

                if (executionIds != null && executionIds.size() > 0) {

                    this.log.info("Found " + executionIds.size() + " distinct candidate execution ids");

                    for (Object[] objects : executionIds) {
                        // Each row is read as an execution id String and a Long count. The amount
                        // to remove is the count minus the limit. Example: 120 tokens with a limit
                        // of 100 maps the id to 20.
                        String executionId = (String) objects[0];
                        long count = ((Long) objects[1]).longValue();
                        this.log.debug("Adding executionId '" + executionId + "', for delete");
                        /*
                         * Compute the actual items count which needs to be removed. This is the number of items
                         * above specified policy limit. So if we have 'n' tokens and allowed tokens is 'z' then number
                         * of tokens which needs to be removed is 'n' - 'z'
                         */
                        long tokenToRemoveCount = count - maxTokens;
                        executionIdsToDelete.put(executionId, Long.valueOf(tokenToRemoveCount));
                    }
                }

            } else {
                this.log.info("Workflow tokens wont' be purged, 'ch.dunes.task.max-workflow-tokens' property is <= 0");
            }

            long after = System.currentTimeMillis();
            this.log.info("Search for workflowTokens to purge done (in " + TimeHelper.formatDuration(after - before, true, false) + ").");

        } catch (Exception ex) {
            // Any failure is logged, and the method returns whatever was added to the map up to
            // that point.
            this.log.error("Unable to purge workflow tokens by distinct workflow id", ex);
        }
        return executionIdsToDelete;
    }

    
    /**
     * Loads the WorkflowToken with the given id.
     *
     * @param anId
     *            id of the token to load
     * @return The WorkflowToken with the given id or null if id is null or if the workflow token is not found
     */
    private VmoWorkflowtoken findWorkflowTokenForId(String anId) {
        // Unlike the other finders below, this one does not catch repository exceptions.
        VmoWorkflowtoken entity = null;
        if (anId != null) {
            entity = this.tokenRepository.findOne(anId);
        }
        // return
        return entity;
    }

    /**
     * Looks up by the content row's own id. Lookup errors give null without logging.
     */
    private VmoWorkflowtokencontent findWorkflowTokenContentForId(String anId) {
        VmoWorkflowtokencontent entity = null;
        if (anId != null) {
            try {
                entity = this.contentRepository.findOne(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    /**
     * Loads the SubWorkflowToken with the given id.
     *
     * @param anId
     *            id of the token to load
     * @return The SubWorkflowToken with the given id or null if id is null or if the sub workflow token is not found
     */
    private VmoSubworkflowtoken findSubWorkflowTokenForId(String anId) {
        VmoSubworkflowtoken entity = null;
        if (anId != null) {
            try {
                entity = this.subTokenRepository.findOne(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        // return
        return entity;
    }

    private VmoSubworkflowtokencontent findSubWorkflowTokenContentForId(String anId) {
        VmoSubworkflowtokencontent entity = null;
        if (anId != null) {
            try {
                entity = this.subTokenContentRepository.findOne(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    private VmoWorkflowinput findWorkflowInputForId(String anId) {
        VmoWorkflowinput entity = null;
        if (anId != null) {
            try {
                entity = this.inputRepository.findOne(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    private VmoWorkflowinputcontent findWorkflowInputContentForId(String anId) {
        VmoWorkflowinputcontent entity = null;
        if (anId != null) {
            try {
                entity = this.inputContentRepository.findOne(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    /**
     * Loads all user interaction ids for the given workflow token id.
     *
     * @param tokenId workflow token id
     * @return a collection of user interaction ids or an empty collection in case there is an error
     */
    private Collection<String> findWorkflowInputIdsForWorkflowTokenId(String tokenId) {
        // Starts from an empty list, so a null id or a failed query gives an empty collection
        // rather than null.
        Collection<String> col = new ArrayList<String>();
        if (tokenId != null) {
            try {
                col = this.inputRepository.findWfInputIdsByWorkflowTokenId(tokenId);
            } catch (Exception ex) {
                log.warn("Can't load user interactions for token:[" + tokenId + "]", ex);
            }
        }
        return col;
    }

    /**
     * Loads all sub tokens for the given parent workflow token id.
     *
     * @param tokenId parent workflow token id
     * @return a collection of SubWorkflowToken instances or null in case there is an error
     */
    private Collection<VmoSubworkflowtoken> findSubWorkflowTokensForParentWorkflowTokenId(String tokenId) {
        // Returns null for a null id or a failed query, so callers check for null before
        // iterating.
        Collection<VmoSubworkflowtoken> col = null;
        if (tokenId != null) {
            try {
                col = this.subTokenRepository.findByParentWfTokenId(tokenId);
            } catch (Exception ex) {
                col = null;
            }
        }
        return col;
    }

    /**
     * Loads all sub tokens for the given workflow token id.
     *
     * @param tokenId workflow token id
     * @return a collection of SubWorkflowToken instances or an empty collection in case there is an error
     */
    private Collection<VmoSubworkflowtoken> findSubWorkflowTokensForWorkflowTokenId(String tokenId) {
        // Returns the links where this token is the child. Failures are logged and an empty list
        // is returned.
        Collection<VmoSubworkflowtoken> col = new ArrayList<VmoSubworkflowtoken>();
        if (tokenId != null) {
            try {
                col = this.subTokenRepository.findByWorkflowTokenId(tokenId);
            } catch (Exception ex) {
                log.warn("Can't load subTokens for token:[" + tokenId + "]", ex);
            }
        }
        return col;
    }

    /**
     * Loads all tokens for the given workflow id.
     *
     * @param wfId workflow id
     * @return a collection of WorkflowToken in ascending start date ordering
     */
    private List<VmoWorkflowtoken> findWorkflowTokensForWorkflowId(String wfId) {
        // Matches by execution-stack prefix, so every token whose stack begins with wfId is
        // included. Tokens without a start date are excluded, and results are ordered by start
        // date using Sort's default ascending direction.
        return this.tokenRepository.findAll(Specifications.where(WorkflowTokenSpecs.tokenExecutionStackStartsWith(wfId))
                .and(WorkflowTokenSpecs.tokenStartDateIsNotNull()), new Sort("startDate"));
    }

    /**
     * Deletes all dependencies and also the WorkflowToken itself (incl. all childs, childs childs etc...).
     *
     * @param entity
     *            the token to delete (cannot be null)
     * @param notifyLocalClient if true the local client will also be notified
     * @throws DunesServerException
     */
    private void deleteComplete(VmoWorkflowtoken entity, boolean notifyLocalClient) throws DunesServerException {
        // The parent token id is found through the link row where this token is the child. It is
        // then passed down so the delete can notify that parent.
        deleteComplete(entity, getWorkflowTokenParentId(entity), notifyLocalClient);
    }

    /**
     * Deletes all dependencies and also the WorkflowToken itself (incl. all childs, childs childs etc...).
     *
     * @param entity
     *            the token to delete (cannot be null)
     * @param parentTokenId
     *            the parent token id
     * @param notifyLocalClient if true the local client will also be notified
     * @throws DunesServerException
     */
    private void deleteComplete(VmoWorkflowtoken entity, String parentTokenId, boolean notifyLocalClient) throws DunesServerException {
        // Works in this order: inputs first, then child links, then the token itself. Finished
        // children are deleted recursively, one call per tree level. Example: token A has finished
        // child B and running child C. B and its subtree are deleted, C's token row stays but both
        // links go, then A is deleted.
        String tokenId = entity.getId();

        // user interactions
        Collection<String> wfInputIds = findWorkflowInputIdsForWorkflowTokenId(tokenId);
        if (wfInputIds != null) {
            for (String wfInputId : wfInputIds) {
                delete(wfInputId);
            }
        }

        // subworkflow tokens
        Collection<VmoSubworkflowtoken> subTokens = findSubWorkflowTokensForParentWorkflowTokenId(tokenId);
        if (subTokens != null) {
            for (VmoSubworkflowtoken subToken : subTokens) {
                // load linked token first
                try {
                    VmoWorkflowtoken linkedToken = this.tokenRepository.findOne(subToken.getWorkflowTokenId());
                    // Only a finished child is deleted. Its parent id is passed as this token's
                    // id, and it notifies local clients.
                    if ((linkedToken != null) && WorkflowTokenHelper.isStateFinished(linkedToken.getGlobalState())) {
                        deleteComplete(linkedToken, tokenId, true);
                    }
                } catch (Exception ex) {
                    log.warn("Can't load linked token", ex);
                }
                // delete with content
                deleteWithContent(subToken, true);
            }
        }

        // The parent id and the model are captured before the row is deleted, because the
        // notifications below need them afterwards.
        String parentId = getParentId(entity);
        WorkflowToken wfToken = entity.toModel();

        // now delete token
        delete(entity);

        // notify
        this.notificationHelper.notifyDunesObjectDeleted(wfToken, notifyLocalClient);
        this.notificationHelper.notifyDunesParentObjectUpdated(parentId, true);
        // The parent token is notified unless it is absent or is the _ROOT fallback.
        if (null != parentTokenId && !parentTokenId.equals(SERVER_OBJECT_ID)) {
            this.notificationHelper.notifyDunesParentObjectUpdated(parentTokenId, true);
        }
        // IMPORTANT : notify task for this workflow
        if (wfToken.getTaskId() != null) {
            // The owning task is notified as well, so its view of child tokens is refreshed.
            this.notificationHelper.notifyDunesParentObjectUpdated(wfToken.getTaskId(), true);
        }
    }

    private int deleteWorkflowTokenInBatch(List<String> tokenIds) {
        int tknCount = 0;
        if (CollectionUtils.isNotEmpty(tokenIds)) {
            // These are bulk deletes by id list for the token, content and operation tables.
            // Inputs, sub-token links and notifications are not touched. A null or empty list
            // returns 0 with no queries.
            tknCount = this.tokenRepository.deleteByWorkflowTokenId(tokenIds);
            this.contentRepository.deleteByWorkflowTokenId(tokenIds);
            this.workflowTokenOperationRepository.deleteByWorkflowTokenId(tokenIds);
        }
        return tknCount;
    }

    private void delete(VmoWorkflowtoken token) {
        // The content row is fetched before the token is deleted. Then the content and all
        // operation rows for that token id are removed.
        VmoWorkflowtokencontent content = this.contentRepository.findByWorkflowTokenId(token.getId());
        this.tokenRepository.delete(token);
        if (null != content) {
            this.contentRepository.delete(content);
        }
        List<VmoWorkflowtokenoperation> operations = workflowTokenOperationRepository.findAllOperationsByTokenId(token.getId());
        if (operations.size()  > 0) {
            this.workflowTokenOperationRepository.deleteInBatch(operations);
        }
    }
    private void delete(String wfInputId) {
        // The input row is deleted by id before its content row is looked up by the same id.
        this.inputRepository.delete(wfInputId);
        VmoWorkflowinputcontent content = this.inputContentRepository.findByWorkflowInputId(wfInputId);
        if (content != null) {
            this.inputContentRepository.delete(content);
        }
    }


    /**
     * Deletes the entity with its content.
     *
     * @param entity
     *            SubworkflowtokenPersistent
     * @param notifyLocalClient if true the local client will also be notified
     * @throws DunesServerException
     */
    private void deleteWithContent(VmoSubworkflowtoken entity, boolean notifyLocalClient) throws DunesServerException {

        // The model is taken before the delete so the deleted-object notification can still carry
        // it.
        SubWorkflowToken subToken = entity.toModel();

        // first delete content
        VmoSubworkflowtokencontent content = findSubWorkflowTokenContentForId(entity.getId());
        if (null != content) {
            this.subTokenContentRepository.delete(content);
        }

        // now delete sub workflow token
        this.subTokenRepository.delete(entity);

        // notify
        this.notificationHelper.notifyDunesObjectDeleted(subToken, notifyLocalClient);
    }


    private String getParentId(VmoWorkflowtoken entity) {
        String parentId = SERVER_OBJECT_ID;
        try {
            // The execution stack is parsed and its first id is used as the parent. Any parse
            // failure logs a warning and yields _ROOT.
            IdStack idStack = new IdStack(entity.getWfExecutionStack());
            parentId = idStack.getFirstStackId();
        } catch (Exception ex) {
            parentId = SERVER_OBJECT_ID;
            log.warn("Unable to get workflow id for a workflow token (Ex : " + ex + ")");
        }
        return parentId;
    }

    private String getParentId(VmoWorkflowinput entity) {
        String parentId = SERVER_OBJECT_ID;
        try {
            IdStack idStack = new IdStack(entity.getWorkflowTokenId());
            parentId = idStack.getFirstStackId();
        } catch (Exception ex) {
            parentId = SERVER_OBJECT_ID;
            log.warn("Unable to get workflow token id for a workflow input (Ex : " + ex + ")");
        }
        return parentId;
    }


    private String getWorkflowTokenParentId(VmoWorkflowtoken wfToken) {
        String parentId = null;
        try {
            // Only the first link where this token is the child is used. The parent id is returned
            // only if that parent token row still exists, and any failure gives null.
            Collection<VmoSubworkflowtoken> subTokens = findSubWorkflowTokensForWorkflowTokenId(wfToken.getId());
            if ((subTokens != null) && !subTokens.isEmpty()) {
                VmoSubworkflowtoken subToken = subTokens.iterator().next();
                VmoWorkflowtoken linkedToken = null;
                try {
                    linkedToken = this.tokenRepository.findOne(subToken.getParentWfTokenId());
                } catch (Exception ex) {
                    linkedToken = null;
                }
                if (null != linkedToken) {
                    parentId = linkedToken.getId();
                }
            }
        } catch (Exception ex) {
            parentId = null;
            log.warn("Unable to get workflow token id for a workflow token (Ex : " + ex + ")");
        }
        return parentId;
    }

	@Override
	public boolean updateWorkflowTokenRunningInstanceIdIfNotSet(String tokenId, String runningInstanceId) {
		
		// A conditional update. Exactly one changed row means this call set the running instance
		// id. Zero rows, or any other count, gives false with a warning.
		int updatedCount = this.tokenRepository.updateRunningInstanceIdIfNotSet(tokenId, runningInstanceId);
		
		if (updatedCount == 1)
			return true;

		this.log.warn("Unable to update a WorkflowToken runningInstanceId for token "+tokenId+" and instanceId "+runningInstanceId+".");

		return false;
	}
	
	protected IWorkflowEngine getWorkflowEngine() {
        // The engine bean is fetched from Bootstrap on first use and cached in the field. The
        // method is protected, so subclasses can supply another engine.
        if (null == workflowEngine) {
            workflowEngine = Bootstrap.getBean(IWorkflowEngine.class);
        }
        return workflowEngine;
    }

	@Override
	public boolean adoptWorkflowToken(String tokenId, String newInstnceId, String oldInstanceId) {
		// The repository is given both the old and the new instance id. True is returned only when
		// exactly one row changed, and otherwise false with a warning.
		int updatedCount = this.tokenRepository.adoptWorkflowToken(tokenId,newInstnceId,oldInstanceId);
		
		if (updatedCount == 1)
			return true;

		this.log.warn("Unable to update a WorkflowToken runningInstanceId for token "+tokenId+" from "+oldInstanceId+" to "+newInstnceId+".");

		return false;
	}
	@Override
	public boolean adoptWorkflowInput(String wfInputId, String nodeInstanceId) {
	    try {
		    // The input must still appear in the failover service's orphaned list. If it is not
		    // there, false is returned without any update.
		    Collection<WorkflowInput> orphanedWorkflowInputs = this.clusterFailoverService.getWorkflowInputsOrphaned();                                         
		    if (!isOrphaned(wfInputId,orphanedWorkflowInputs)) {
		        // already adopted by another node  
		        return false;
		    }
		    
		    // update runningInstance id for this workflow input
		    int updated = this.inputRepository.adoptWorkflowInput(wfInputId, nodeInstanceId);
		    if (updated > 0) {
		        return true;
		    }
		} catch (Exception ex) {
		    log.warn("Unable to adopt workflow input: " + wfInputId, ex);
		}
	    return false;
	}

	private boolean isOrphaned(String wfInputId,Collection<WorkflowInput> orphanedWorkflowInputs) {
	    // A linear scan comparing each orphaned input's id with the requested id. An empty list
	    // gives false.
	    for (WorkflowInput wfInput : orphanedWorkflowInputs) {
	        if (wfInput.getId().equals(wfInputId)) {
	            return true;     
	        } 
	    }                        
	    return false;
	}                        
	
	/**
	 * Replaces the autowired instance-id holder when wiring by hand.
	 */
	public void setInstanceIdHolder(VcoServerInstanceIdHolder instanceIdHolder) {
	    this.instanceIdHolder = instanceIdHolder;
	}

	public VcoServerInstanceIdHolder getInstanceIdHolder(VcoServerInstanceIdHolder instanceIdHolder) {
	    return this.instanceIdHolder;
	}
}
