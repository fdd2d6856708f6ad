/*
 * Keeps this node's local task scheduler in step with task records in the shared store. Cancel,
 * suspend and resume write the new state through updateTaskState and add the task to or remove it
 * from the local scheduler. The insert, remove and update callbacks mirror store changes into the
 * scheduler. checkTasks, which does nothing unless the node is running, refetches every locally
 * scheduled task in one batch. It unschedules tasks that were deleted, suspended or cancelled and
 * reschedules those whose stored version changed.
 */
package com.vmware.o11n.service.cluster;

import ch.dunes.model.task.Task;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.integration.initialization.NodeService;
import com.vmware.o11n.service.tasks.RunnableTask;
import com.vmware.o11n.service.tasks.TaskCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterTaskCenter extends TaskCenter {
    private static final Logger log = LoggerFactory.getLogger(ClusterTaskCenter.class);
    private NodeService nodeService;

    @Override
    public void cancelTask(Task task) {
        // The state is written whether or not this node had the task scheduled, so cancelling
        // works for tasks scheduled on another node.
        if (scheduledTasks.get(task.getId()) != null) {
            removeTaskFromScheduler(task);
            updateTaskState(task, -2);
        } else {
            updateTaskState(task, -2);
        }
    }

    @Override
    public void suspendTask(Task task) {
        if (scheduledTasks.get(task.getId()) != null) {
            removeTaskFromScheduler(task);
            updateTaskState(task, 4);
        } else {
            updateTaskState(task, 4);
        }
    }

    @Override
    public void resumeTask(Task task) {
        // The stored state and the in-memory object both get the same value before the task is
        // handed to the scheduler.
        updateTaskState(task, 1);
        task.setState(1);
        addTaskToScheduler(task);
    }

    @Override
    public void taskHasBeenInserted(Task task) {
        addTaskToScheduler(task);
    }

    @Override
    public void taskHasBeenRemoved(Task task) {
        removeTaskFromScheduler(task);
    }

    @Override
    public void taskHasBeenUpdated(Task task) {
        // Only tasks already scheduled on this node are re-added; updates to other tasks are
        // ignored.
        if (scheduledTasks.get(task.getId()) != null) {
            removeTaskFromScheduler(task);
            addTaskToScheduler(task);
        }
    }

    public void checkTasks() {
        if (!nodeService.isNodeRunning()) {
            return;
        }

        log.debug("Task check initiated...");

        // A copy of the keys is iterated because processTask removes entries from scheduledTasks
        // during the loop.
        List<String> taskIds = new ArrayList<String>(scheduledTasks.keySet());
        if (!taskIds.isEmpty()) {
            try {
                // One batch query for all ids; if it fails, the whole round is skipped and the
                // schedule is left unchanged until the next call.
                Collection<Task> fetchedTasks = taskManagementService.getTasksForIds(taskIds);

                for (String taskId : taskIds) {
                    Task fetchedTask = getFetchedTask(taskId, fetchedTasks);
                    processTask(taskId, fetchedTask);
                }

            } catch (DunesServerException ex) {
                log.error("Unable to get tasks for ids: ", ex);
            }
        }

        log.debug("Task check completed!");
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /**
     * Linear search by id, so one round costs scheduled count times fetched count comparisons;
     * returns null when the store did not return the task.
     */
    private Task getFetchedTask(String taskId, Collection<Task> tasks) {
        for (Task task : tasks) {
            if (task.getId().equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    private void processTask(String taskId, Task fetchedTask) {
        log.debug("Checking task: {}", taskId);

        if (fetchedTask == null) {
            // Task does not exist in db anymore. Remove it from scheduled list.
            log.debug("Task {} already deleted. Removing from scheduler...", taskId);
            // Removed by id, since no Task object exists for a deleted record.
            removeTaskFromScheduler(taskId);
            return;
        }

        int taskState = fetchedTask.getState();
        // 4 is the same state value suspendTask writes.
        if (taskState == 4 || taskState == Task.STATE_CANCELLED) {
            // Task is suspended or cancelled. Remove it from scheduled list.
            log.debug("Task {} with state: {}. Removing from scheduler...", taskId, taskState);
            removeTaskFromScheduler(fetchedTask);
            return;
        }

        RunnableTask runnableTask = scheduledTasks.get(taskId);
        // A task that is currently running is left alone this round and checked again on the next
        // call.
        if (runnableTask != null && !runnableTask.isProcessing()) {
            Task scheduledTask = runnableTask.getTask();
            // Example: scheduled copy at version 3, stored record at version 4, so the task is
            // rescheduled; equal versions leave it untouched.
            if (scheduledTask.getVersion() != fetchedTask.getVersion()) {
                // Task has been changed in db. Reschedule it.
                runnableTask.reschedule(fetchedTask.getId());
            }
        }
    }
}
