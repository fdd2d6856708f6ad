package com.vmware.o11n.service.tasks;

import ch.dunes.model.task.Task;
import ch.dunes.util.DunesServerException;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task on its center's timer: runs once at the task's execution date (at once when that has
 * passed), then leaves the scheduler.
 */
public class RunnableTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(RunnableTask.class);

    private final TaskCenter center;
    private volatile Task task;
    private volatile boolean processing;
    private ScheduledFuture<?> future;

    RunnableTask(TaskCenter center, Task task) {
        this.center = center;
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public boolean isProcessing() {
        return processing;
    }

    synchronized void schedule() {
        long delay = task.getExecutionDate().getTime() - System.currentTimeMillis();
        future = center.timer.schedule(this, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    synchronized void cancel() {
        future.cancel(false);
    }

    /**
     * Takes the stored task, with its changed execution date, and puts it on the timer anew.
     */
    public void reschedule(String taskId) {
        try {
            Task changed = center.taskManagementService.getTaskForId(taskId);
            if (changed != null) {
                cancel();
                task = changed;
                schedule();
            }
        } catch (DunesServerException e) {
            log.error("Unable to reschedule task " + taskId, e);
        }
    }

    @Override
    public void run() {
        processing = true;
        try {
            center.runTask(task);
        } finally {
            center.scheduledTasks.remove(task.getId(), this);
            processing = false;
        }
    }
}
