/*
 * Stores, updates, suspends, resumes and deletes scheduled workflow tasks as VmoTask entities
 * through TaskRepository, and publishes each insert, update and delete through jmsHelper. A task
 * carries a running user name and a running password that, once stored, holds a session token:
 * forkOrCreateSession replaces the password with a token for a forked session, invalidateSession
 * ends that session, and cleanTask masks the password as "******" and clears sensitive parameter
 * values. Each task also records the node instance running it; suspend clears it, insert and
 * resume set it to this node, and adoptTask moves it between nodes. Most methods log failures and
 * return null or an empty result instead of throwing.
 */
package com.vmware.o11n.service.impl;

import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.model.workflow.WorkflowTokenHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.PasswordTokenUtils;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.util.TokenHelper;
import com.vmware.o11n.service.ITaskManagementService;
import com.vmware.o11n.service.cluster.INodeService;
import com.vmware.o11n.service.domain.VmoTask;
import com.vmware.o11n.service.repository.TaskRepository;
import com.vmware.o11n.service.repository.WorkflowTokenSpecs;
import com.vmware.o11n.service.security.AccessRightsVerifier;
import com.vmware.o11n.service.support.DunesObjectConvertor;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specifications;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TaskManagementServiceImpl extends AbstractManagementService implements ITaskManagementService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskManagementServiceImpl.class);

    @Autowired
    private TaskRepository repository; //our Spring Data JPA repository
    @Autowired
    private IWorkflowRuntimeService runtimeService;
    @Autowired
    private VcoSecurityService securityService;
    @Autowired
    private AccessRightsVerifier accessVerifier;
    /**
     * Supplies this node's instance id, written into tasks inserted or resumed here.
     */
    @Autowired
	private INodeService nodeService;
	
	
    @Override
	public Task insertTask(Task task, IUserToken token) throws DunesServerException {
		// Stays null when the task is null or storing fails, which is how the caller learns the
		// insert did not happen.
		Task retTask = null;
		// A task whose execution date has passed is rejected unless it is recurrent, or its
		// restart mode is 1 and it has never run; e.g. a one-off task dated yesterday with restart
		// mode 0 throws. The execution date must be set, since comparing with null raises
		// NullPointerException.
		if (task != null) {
			// task may be planned in the past. If not recurrent, don't insert
			// the task
			Date now = new Date();
			// for tasks with magic restart mode the execution date could be
			// ignored
			if (now.compareTo(task.getExecutionDate()) > 0 && !task.isTaskRecurrent()) {
				// we allow tasks with magic restart mode run execution date
				// planned in the past to be inserted
				if (task.getRestartMode() != 1
						|| task.getLastExecutionDate() != null) {
					String exceptionMessage = MessageFormat.format(
							"Task \"{0}\" is planned in the past [{1}]!",
							task.getName(), task.getExecutionDate());
					throw new DunesServerException(exceptionMessage);
				}
			}

            // The check runs before any session is forked, so a user lacking Execute rights on the
            // workflow, or with bad credentials, causes no session to be created.
            insertTaskSecurityCheck(task);

            // Replaces the running password with a token for a forked session, which the entity
            // then stores.
            task = forkOrCreateSession(task);

            task.setRunningInstanceId(nodeService.getInstanceId());
			try {
	            VmoTask entity = new VmoTask();
				entity.fromModel(task);
				// saveAndFlush forces the insert now, so database errors surface in this catch
				// rather than at commit.
				entity = repository.saveAndFlush(entity);
				retTask = entity.toModel();
                jmsHelper.notifyDunesObjectInsertedInRoot(retTask, false);
			}
			catch (Exception ex) {
                // If only the notification failed, retTask is already set and the stored task
                // keeps its session; either way null is returned.
                if (retTask == null) {
                    // The task was not stored, so the session forked for it is released.
                    invalidateSession(task);
                }
                retTask = null;
                log.warn("Unable to insert a Task", ex);
            }
        }
		return retTask;
    }

    @Override
    public void updateTask(Task task, IUserToken token)  throws DunesServerException {
        if (task != null) {
            try {
                // Updates for a null or unknown id are silently ignored.
                VmoTask entity = findTaskForId(task.getId());
                if (entity != null) {
                    Task oldTask = entity.toModel();
                    // A changed user name or password means the stored session no longer matches,
                    // so the old one is ended and a new one forked from the new credentials.
                    // equals is called on the old values, so a stored null user name or password
                    // raises an exception that is logged and drops the update.
                    if (!areSameRunningSession(oldTask, task)) {
                        invalidateSession(oldTask);
                        task = forkOrCreateSession(task);
                    }
                    // The running node is kept from the stored row, not taken from the caller's
                    // task, so an update never moves a task to another node.
                    task.setRunningInstanceId(entity.getRunningInstanceId());
                    entity.fromModel(task);
                    repository.save(entity);
                    jmsHelper.notifyDunesObjectUpdated(task, true);
                }
            }
            catch (Exception ex) {
                log.warn("Unable to update a Task", ex);
            }
        }
    }

    @Override
    public void updateTaskState(Task task, int state, Date lastExecutionDate)  throws DunesServerException {
        if (task != null) {
            // State is set on the caller's object before the lookup, so the caller sees it even if
            // the task is not found.
            task.setState(state);

            // Finished tasks have their session ended and secrets masked before saving, so the
            // stored row holds "******" as its password.
            if (isTaskCompleted(task)) {
                cleanTask(task);
            }

            try {
                VmoTask entity = findTaskForId(task.getId());
                if (entity != null) {
                    task.setRunningInstanceId(entity.getRunningInstanceId());
                    entity.fromModel(task);
                    // A null lastExecutionDate keeps whatever fromModel copied from the task.
                    if (lastExecutionDate != null) {
                        entity.setLastExecutionDate(lastExecutionDate);
                    }
                    repository.save(entity);
                    // Publishes the entity's model, which includes lastExecutionDate, instead of
                    // the caller's task.
                    jmsHelper.notifyDunesObjectUpdated(entity.toModel(), true);
                }
            }
            catch (Exception ex) {
                log.warn("Unable to update a Task state", ex);
            }
        }
    }


    @Override
    public Task suspendTask(Task task, IUserToken token) throws DunesServerException{
        if (task != null) {
            try {
                VmoTask entity = findTaskForId(task.getId());
                if (entity != null) {
                    // Only the running node is cleared; the state is untouched and no save is
                    // called, so the change reaches the database through the managed entity when
                    // the transaction commits.
                    entity.setRunningInstanceId(null);
                    return entity.toModel();
                }
            }
            catch (Exception ex) {
                log.warn("Unable to suspend a Task", ex);
            }
        }
        return null;
    }

    @Override
    public Task resumeTask(Task task, IUserToken token) throws DunesServerException{
        if (task != null) {
            try {
                VmoTask entity = findTaskForId(task.getId());
                if (entity != null) {
                    int taskState = entity.getTaskState();
                    // only suspended tasks (state 4) can be resumed
                    if (taskState != 4) {
                        log.warn("Task {} is not proper state: {} for resuming", task.getId(), taskState);
                        // This exception is thrown inside the try and caught below, so a task not
                        // in state 4 only yields a logged warning and a null return.
                        throw new DunesServerException("Task has already been resumed!");
                    }
                    // State 1 and this node's id are written to the managed entity and persisted
                    // at commit, as in suspendTask.
                    entity.setTaskState(1);
                    entity.setRunningInstanceId(nodeService.getInstanceId());
                    return entity.toModel();
                }
            }
            catch (Exception ex) {
                log.warn("Unable to resume a Task: ", ex);
            }
        }
        return null;
    }

    @Override
    public void deleteTask(Task task, IUserToken token) throws DunesServerException {
        if (task != null) {
            // Session ending and secret masking run even when no stored row is found.
            cleanTask(task);
            try {
                VmoTask entity = findTaskForId(task.getId());
                if (entity != null) {
                    // Access rights for the task id are removed before the row itself.
                    delete(entity);
                    jmsHelper.notifyDunesObjectDeleted(task, false);
                }
            }
            catch (Exception ex) {
                log.warn("Unable to delete a Task", ex);
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Task getTaskForId(String id) throws DunesServerException {
        Task retTask = null;

        // Null or unknown ids and lookup errors all give null.
        VmoTask entity = findTaskForId(id);
        if (entity != null) {
            retTask = entity.toModel();
        }

        return retTask;
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<Task> getAllTasks() throws DunesServerException {
        Collection<Task> retCol = null;
		try {
			// Sorted ascending by execution date; on failure an empty list is returned instead of
			// null.
			Iterable<VmoTask> entitiesCol = repository.findAll(new Sort("executionDate"));
			retCol = DunesObjectConvertor.convertEntityToModelObjects(entitiesCol);
		} catch (Exception ex) {
			retCol = new ArrayList<Task>();
			log.warn("Unable to find all tasks", ex);
		}
        return retCol;
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<Task> getTasksForIds(List<String> ids) throws DunesServerException {
        Collection<Task> retCol = null;
        try {
            // Same failure handling as getAllTasks, but no sort order is requested.
            Iterable<VmoTask> entitiesCol = repository.findByTaskIds(ids);
            retCol = DunesObjectConvertor.convertEntityToModelObjects(entitiesCol);
        } catch (Exception ex) {
            retCol = new ArrayList<Task>();
            log.warn("Unable to find all tasks", ex);
        }
        return retCol;
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<Task> getTasksFromDateToDate(Date from, Date to) throws DunesServerException {
    	Collection<Task> retCol = null;
        try {
            // Keeps tasks whose execution date falls between from and to, as WorkflowTokenSpecs
            // defines it, ordered by execution date.
            Collection<VmoTask> entitiesCol = repository.findAll(
                    Specifications.where(WorkflowTokenSpecs.taskExecutionDateBetween(from, to)),
                    new Sort("executionDate"));
            retCol = DunesObjectConvertor.convertEntityToModelObjects(entitiesCol);
	    } catch (Exception ex) {
	        retCol = new ArrayList<Task>();
	        log.warn("Unable to find all tasks from date to date", ex);
	    }
        return retCol;
    }

    @Override
    @Transactional(readOnly=true)
    public Collection<Task> getTasks(Workflow workflow) throws DunesServerException {
        Collection<Task> retCol = null;
        // Unlike the other list queries, this one returns null, not an empty list, for a missing
        // workflow or id and on failure.
        if ((workflow != null) && (workflow.getId() != null)) {
            try {
                Collection<VmoTask> entitiesCol = repository.findByWorkflowIdOrderByExecutionDateAsc(workflow.getId());
                retCol = DunesObjectConvertor.convertEntityToModelObjects(entitiesCol);
            } catch (Exception ex) {
                retCol = null;
                log.warn("Unable to get tasks for a workflow", ex);
            }
        }
        return retCol;
    }

    @Override
    @Transactional(readOnly=true)
    public Collection<WorkflowToken> getWorkflowTokens(Task task)  throws DunesServerException {
        Collection<WorkflowToken> retCol = new ArrayList<WorkflowToken>();
        if ((task != null) && (task.getId() != null)) {
            // Token lookup is delegated to the runtime service; a null task or id gives an empty
            // list.
            return runtimeService.getWorkflowTokensForTaskId(task.getId());
        }
        return retCol;
    }

    @Override
    @Transactional(readOnly=true)
    public long getChildsCountForTask(Task task)  throws DunesServerException {
    	// The task is passed on without a null check.
    	return runtimeService.getChildsCountForTask(task);
    }

	@Override
	public boolean adoptTask (String taskId, String newInstnceId, String oldInstanceId) {
		// Success requires exactly one updated row; zero or several are logged and give false.
		int updatedCount = repository.adoptTask(taskId, newInstnceId, oldInstanceId);
		if (updatedCount != 1) {
			log.warn("Unable to update a Task runningInstanceId for task " + taskId + " from " + 
					 oldInstanceId + " to " + newInstnceId + ".");
			 return false;
		}
		return true;
	}

    //private methods
    private void delete(VmoTask entity) throws DunesServerException {
    	deleteAccessRights(entity.getId());
		repository.delete(entity);
	}
	
	/**
	 * Lookup errors are swallowed, so callers cannot tell a missing task from a failed query.
	 */
	private VmoTask findTaskForId(String anId) {
		VmoTask entity = null;
		if (anId != null) {
            try {
                entity = repository.findOne(anId);
            }  catch (Exception ex) {
                entity = null;
            }
		}
		return entity;
	}

    private void insertTaskSecurityCheck(Task task) throws DunesServerException {
        try {
            // Builds a user token from the task's running credentials; Spring's
            // BadCredentialsException from this call is turned into the dunes
            // BadCredentialsException.
            IVcoUserToken userToken = TokenHelper.userTokenFrom(task.getRunningUserName(), task.getRunningPassword(), securityService, false);
            if (!hasExecutePermissionOnTheReferencedWorkflow(task, userToken)) {
                throw new NotAuthorizedException(
                        String.format("User %s does not have execute rights on scheduled workflow %s",
                                userToken.getVcoUser(), task.getWorkflowId()));
            }
        } catch (BadCredentialsException e) {
            throw new ch.dunes.util.BadCredentialsException();
        }
    }

    private boolean hasExecutePermissionOnTheReferencedWorkflow(Task task, IVcoUserToken user) throws DunesServerException {
        String workflowId = task.getWorkflowId();

        // A task must reference a workflow; without one the insert fails before rights are
        // checked.
        if (workflowId == null) {
            throw new DunesServerException(String.format("Task %s does not reference workflow", task.getName()));
        }
        // Rights are checked on the workflow the task schedules, for the Execute action.
        return accessVerifier.hasRights(new ModelObjectHandle("Workflow", workflowId), user, AccessRightsActions.Execute);
    }

    private boolean areSameRunningSession(Task oldTask, Task newTask) {
        return oldTask.getRunningUserName().equals(newTask.getRunningUserName()) &&
                oldTask.getRunningPassword().equals(newTask.getRunningPassword());
    }

    private Task forkOrCreateSession(Task task) {
        String password = task.getRunningPassword();
        // A masked password has no session to fork, so the task is returned unchanged.
        if ("******".equals(password)) {
            return task;
        }

        // If the password holds a session token its id is reused; otherwise it is treated as a
        // plain password and the user is logged in to get a temporary session.
        String sessionId = PasswordTokenUtils.extractSessionId(password);
        boolean needToReleaseSession = false;
        if (StringUtil.isBlank(sessionId)) {
            String username = task.getRunningUserName();
            IVcoUserToken userToken = securityService.authenticate(new UserToken(username, password), true);
            sessionId = userToken.getSessionId();
            // The temporary login session only serves as the source for the fork and is ended
            // below.
            needToReleaseSession = true;
        }

        // When no delegate token exists for the session, one is created from the session's loaded
        // token; a failure here is only logged and the fork still goes ahead.
        if (securityService.delegateTokenFor(sessionId) == null) {
            try {
                final IVcoUserToken loadedToken = securityService.loadTokenForSession(sessionId);
                securityService.createDelegatableToken(sessionId, loadedToken.getToken());
            } catch (Exception e){
                LOGGER.warn("Unabled to create delegated token for scheduling a task: {}, reason:" + e.getMessage(), task.getName());
                LOGGER.trace(e.getMessage(), e);
            }
        }
        // The task gets its own forked session, apart from the session it was forked from.
        IVcoUserToken newUserToken = securityService.forkSession(sessionId);
        String newSessionId = newUserToken.getSessionId();

        if (needToReleaseSession) {
            securityService.invalidateUserSession(sessionId, null);
        }
        // The password now carries the forked session id in the form PasswordTokenUtils prepares,
        // which invalidateSession later reads back.
        task.setRunningPassword(PasswordTokenUtils.prepare(newSessionId));
        return task;
    }

    private void cleanTask(Task task) {
        if (log.isDebugEnabled()) {
            log.debug("cleanTask(" + task + ")");
        }
        // The session must be ended before the password is masked, since invalidateSession reads
        // the session id from it.
        invalidateSession(task);

        // clean running password
        task.setRunningPassword("******");
        // clean task parameter password
        for (WorkflowTokenAttributeStack stack : task.getParameterStacks()) {
            for (WorkflowTokenAttribute attr : stack.getWorkflowAttributes()) {
                try {
                    // A value that fails conversion is logged and left as is; the loop goes on
                    // with the remaining attributes.
                    WorkflowTokenHelper.cleanSensitiveValues(attr);
                } catch (ConvertorException e) {
                    log.warn(String.format("Task parameter '%s' contains invalid value and cannot be cleaned up", attr.getName()));
                }
            }
        }
        task.storeParameters();
    }

    private void invalidateSession(Task task) {
        String password = task.getRunningPassword();
        // Blank or masked passwords hold no session, so there is nothing to end.
        if (StringUtil.isBlank(password) || "******".equals(password)) {
            return;
        }

        String sessionId = PasswordTokenUtils.extractSessionId(password);
        // A password with no extractable session id is left alone.
        if (StringUtil.hasText(sessionId)) {
            securityService.invalidateUserSession(sessionId, null);
        }
    }

    private static boolean isTaskCompleted(Task task) {
        // waiting tasks (state 2) cannot be cleaned as they need the token that was passed for scheduling them
        return task.getState() != 2 && task.isFinishedState();
    }
}
