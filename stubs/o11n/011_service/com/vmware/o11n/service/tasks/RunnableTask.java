// Stand-in for a scheduled entry of the task scheduler: holds its task; no timer runs it here.
package com.vmware.o11n.service.tasks;

import ch.dunes.model.task.Task;

public class RunnableTask {
    private Task task;

    public RunnableTask(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public boolean isProcessing() {
        return false;
    }

    public void reschedule(String taskId) {
    }
}
