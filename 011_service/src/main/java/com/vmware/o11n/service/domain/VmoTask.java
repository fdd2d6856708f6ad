/*
 * Maps a Task to the vmo_task row and back. toModel copies every persisted field, the version
 * included, into a new Task with the entity's id, and fromModel copies them all back except the
 * id. Besides fromModel, only the running instance id, task state and last execution date have
 * setters. That way, state changes and a move to another node can be written without a full model.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.task.Task;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

/**
 * Persisted form of a Task (a scheduled workflow run). runningInstanceId names the node that
 * schedules it; taskState 4 is suspended, -2 cancelled, 1 planned.
 */
@Entity
@Table(name = "vmo_task")
@DunesName("Task")
public class VmoTask extends AbstractVcoPersistable implements ModelAware<Task> {

    private static final long serialVersionUID = 1L;

    @Column(name = "name", length = 255)
    @NotNull
    private String name;

    @Column(name = "description", length = 1024)
    private String description;

    @Column(name = "workflowid", length = 100)
    private String workflowId;

    /**
     * Stored as a full timestamp, date and time, as is lastExecutionDate.
     */
    @Column(name = "executiondate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date executionDate;

    @Column(name = "lastexecutiondate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastExecutionDate;

    /**
     * A primitive int, so the field can never hold null.
     */
    @Column(name = "taskstate")
    private int taskState;

    @Column(name = "restartmode")
    private int restartMode;

    @Column(name = "recurrencepattern", length = 1024)
    private String recurrencePattern;

    @Column(name = "runningusername", length = 255)
    private String runningUserName;

    /**
     * Kept in the row as given, together with runningUserName. TokenHelper.userTokenFrom turns
     * such a name and password pair into a user token, reusing a session whose id the password
     * carries.
     */
    @Column(name = "runningpassword", length = 1024)
    private String runningPassword;

    @Column(name = "parameters", length = 10485760)
    private String parameters;

    /**
     * Holds a node id of the kind VcoServerInstanceIdHolder gives; adoptTask moves a task from one
     * such id to another.
     */
    @Column(name = "runninginstanceid", length = 100)
    private String runningInstanceId;

    /**
     * The JPA optimistic-locking field: the provider raises it on each update and refuses an
     * update whose version no longer matches the stored one.
     */
    @Version
    @Column(name = "version")
    private Long version;

    public String getRunningInstanceId() {
        return runningInstanceId;
    }

    public void setRunningInstanceId(String runningInstanceId) {
        this.runningInstanceId = runningInstanceId;
    }

    public int getTaskState() {
        return taskState;
    }

    public void setTaskState(int taskState) {
        this.taskState = taskState;
    }

    public void setLastExecutionDate(Date lastExecutionDate) {
        this.lastExecutionDate = lastExecutionDate;
    }

    @Override
    public Task toModel() {
        Task task = new Task(getId());
        task.setName(name);
        task.setDescription(description);
        task.setWorkflowId(workflowId);
        task.setExecutionDate(executionDate);
        task.setLastExecutionDate(lastExecutionDate);
        task.setState(taskState);
        task.setRestartMode(restartMode);
        task.setRecurrencePattern(recurrencePattern);
        task.setRunningUserName(runningUserName);
        task.setRunningPassword(runningPassword);
        task.setParameters(parameters);
        task.setRunningInstanceId(runningInstanceId);
        // The version travels in the model, and fromModel copies it back, so an entity filled from
        // a model carries the version that model was read at.
        task.setVersion(version);
        return task;
    }

    @Override
    public void fromModel(Task task) {
        this.name = task.getName();
        this.description = task.getDescription();
        this.workflowId = task.getWorkflowId();
        this.executionDate = task.getExecutionDate();
        this.lastExecutionDate = task.getLastExecutionDate();
        this.taskState = task.getState();
        this.restartMode = task.getRestartMode();
        this.recurrencePattern = task.getRecurrencePattern();
        this.runningUserName = task.getRunningUserName();
        this.runningPassword = task.getRunningPassword();
        this.parameters = task.getParameters();
        this.runningInstanceId = task.getRunningInstanceId();
        this.version = task.getVersion();
    }
}
