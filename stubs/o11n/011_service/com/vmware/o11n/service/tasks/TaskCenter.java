// Stand-in for the task scheduler: keeps scheduled tasks in a map, takes in the stored tasks this node runs and writes
// state changes through the task service.
package com.vmware.o11n.service.tasks;

import ch.dunes.model.task.Task;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.ITaskManagementService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TaskCenter {
    protected Map<String, RunnableTask> scheduledTasks = new ConcurrentHashMap<String, RunnableTask>();

    protected ITaskManagementService taskManagementService;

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

    protected void addTaskToScheduler(Task task) {
        scheduledTasks.put(task.getId(), new RunnableTask(task));
    }

    protected void removeTaskFromScheduler(Task task) {
        removeTaskFromScheduler(task.getId());
    }

    protected void removeTaskFromScheduler(String taskId) {
        scheduledTasks.remove(taskId);
    }

    protected void updateTaskState(Task task, int state) {
        try {
            taskManagementService.updateTaskState(task, state, null);
        } catch (DunesServerException e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract void cancelTask(Task task);

    public abstract void suspendTask(Task task);

    public abstract void resumeTask(Task task);

    public abstract void taskHasBeenInserted(Task task);

    public abstract void taskHasBeenRemoved(Task task);

    public abstract void taskHasBeenUpdated(Task task);
}
