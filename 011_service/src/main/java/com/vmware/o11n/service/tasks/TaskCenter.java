package com.vmware.o11n.service.tasks;

import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.PasswordTokenUtils;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.ITaskManagementService;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This node's task scheduler. A scheduled task waits on the timer for its execution date, then starts
 * its workflow through the runtime service as its running user (the session its running password
 * carries), with its stored parameters and its id as the triggering task. The task then leaves the
 * scheduler and its state is stored with the run's date: 2 while the run waits, 3 once it completed,
 * -1 when it failed or could not start.
 */
public abstract class TaskCenter {
    private static final Logger log = LoggerFactory.getLogger(TaskCenter.class);

    protected Map<String, RunnableTask> scheduledTasks = new ConcurrentHashMap<String, RunnableTask>();

    protected ITaskManagementService taskManagementService;

    @Autowired
    private IWorkflowRuntimeService runtimeService;

    @Autowired
    private VcoSecurityService securityService;

    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "task-center");
        thread.setDaemon(true);
        return thread;
    });

    public void setTaskManagementService(ITaskManagementService taskManagementService) {
        this.taskManagementService = taskManagementService;
    }

    /**
     * Schedules the stored tasks of this node (instance id) that are neither scheduled, finished nor
     * suspended (4), as they are inserted.
     */
    public void scheduleStoredTasks(String instanceId) throws DunesServerException {
        for (Task task : taskManagementService.getAllTasks()) {
            if (instanceId.equals(task.getRunningInstanceId()) && !task.isFinishedState() && task.getState() != 4
                    && !scheduledTasks.containsKey(task.getId())) {
                taskHasBeenInserted(task);
            }
        }
    }

    /** Stops the timer with the context. */
    public void shutdown() {
        timer.shutdownNow();
    }

    protected void addTaskToScheduler(Task task) {
        RunnableTask runnableTask = new RunnableTask(this, task);
        scheduledTasks.put(task.getId(), runnableTask);
        runnableTask.schedule();
    }

    protected void removeTaskFromScheduler(Task task) {
        removeTaskFromScheduler(task.getId());
    }

    protected void removeTaskFromScheduler(String taskId) {
        RunnableTask runnableTask = scheduledTasks.remove(taskId);
        if (runnableTask != null) {
            runnableTask.cancel();
        }
    }

    protected void updateTaskState(Task task, int state) {
        try {
            taskManagementService.updateTaskState(task, state, null);
        } catch (DunesServerException e) {
            throw new IllegalStateException(e);
        }
    }

    void runTask(Task task) {
        Date executed = new Date();
        int state = Task.STATE_FAILED;
        try {
            List<WorkflowTokenAttribute> parameters = new ArrayList<WorkflowTokenAttribute>();
            for (WorkflowTokenAttributeStack stack : task.getParameterStacks()) {
                parameters.addAll(stack.getWorkflowAttributes());
            }
            WorkflowExecutionSecurityContext context = WorkflowExecutionSecurityContext.createNew(null,
                    securityService.loadTokenForSession(PasswordTokenUtils.extractSessionId(task.getRunningPassword())));
            WorkflowToken token = runtimeService.executeWorkflow(task.getWorkflowId(), parameters, context, task.getId());
            if (WorkflowToken.STATE_COMPLETED.equals(token.getGlobalState())) {
                state = Task.STATE_COMPLETED;
            } else if (!token.isFinishedState()) {
                state = Task.STATE_WAITING;
            }
        } catch (Exception e) {
            log.error("Task " + task.getId() + " could not start workflow " + task.getWorkflowId(), e);
        }
        try {
            taskManagementService.updateTaskState(task, state, executed);
        } catch (DunesServerException e) {
            log.error("Unable to store the run of task " + task.getId(), e);
        }
    }

    public abstract void cancelTask(Task task);

    public abstract void suspendTask(Task task);

    public abstract void resumeTask(Task task);

    public abstract void taskHasBeenInserted(Task task);

    public abstract void taskHasBeenRemoved(Task task);

    public abstract void taskHasBeenUpdated(Task task);
}
