/*
 * Declares storage and lifecycle operations for scheduled runs. The changes made for a user
 * (insert, update, suspend, resume, delete) take an IUserToken, while updateTaskState, adoptTask
 * and the lookups take none. Tasks are found by id, by a list of ids, by date range or by
 * workflow, and adoptTask works on node ids of the kind VcoServerInstanceIdHolder gives.
 */
package com.vmware.o11n.service;

import ch.dunes.model.task.Task;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Scheduled workflow runs (tasks).
 */
public interface ITaskManagementService {
    Task insertTask(Task task, IUserToken token) throws DunesServerException;

    void updateTask(Task task, IUserToken token) throws DunesServerException;

    /**
     * Writes the state and last run date without a user token; these are two of the three values
     * VmoTask has setters for.
     */
    void updateTaskState(Task task, int state, Date lastExecutionDate) throws DunesServerException;

    Task suspendTask(Task task, IUserToken token) throws DunesServerException;

    Task resumeTask(Task task, IUserToken token) throws DunesServerException;

    void deleteTask(Task task, IUserToken token) throws DunesServerException;

    Task getTaskForId(String id) throws DunesServerException;

    Collection<Task> getAllTasks() throws DunesServerException;

    Collection<Task> getTasksForIds(List<String> ids) throws DunesServerException;

    Collection<Task> getTasksFromDateToDate(Date from, Date to) throws DunesServerException;

    Collection<Task> getTasks(Workflow workflow) throws DunesServerException;

    Collection<WorkflowToken> getWorkflowTokens(Task task) throws DunesServerException;

    long getChildsCountForTask(Task task) throws DunesServerException;

    /**
     * Moves the task from oldInstanceId (or from no node) to newInstanceId; false if another node
     * holds it.
     */
    boolean adoptTask(String taskId, String newInstanceId, String oldInstanceId);
}
