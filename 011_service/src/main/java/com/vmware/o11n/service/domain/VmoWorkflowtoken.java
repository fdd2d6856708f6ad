/*
 * Converts one workflow run between its database row and the WorkflowToken model object. fromModel
 * copies ten fields from a model onto this entity, and toModel builds a fresh WorkflowToken
 * carrying the entity's id and copies the same ten fields back. Both methods list exactly the same
 * fields. A column added to one but not the other is lost on a round trip through the database.
 * The getters and the single setter let callers read the states and stack, or change the display
 * stack, without converting the whole token.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.workflow.WorkflowToken;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Persisted form of a WorkflowToken (one workflow run). wfExecutionStack is the id stack of the
 * run, root workflow first; its attribute stacks are a VmoWorkflowtokencontent row.
 */
@Entity
@Table(name = "vmo_workflowtoken")
@DunesName("WorkflowToken")
public class VmoWorkflowtoken extends AbstractVcoPersistable implements ModelAware<WorkflowToken> {

    private static final long serialVersionUID = 1L;

    @Column(name = "name", length = 255)
    private String name;

    /**
     * Global and current item states are stored as text in columns sized at 32 characters.
     */
    @Column(name = "globalstate", length = 32)
    private String globalState;

    @Column(name = "currentitemstate", length = 32)
    private String currentItemState;

    /**
     * The whole id stack is held in one text column sized at 1024 characters, so the joined ids of
     * the run must fit in that length.
     */
    @Column(name = "wfexecutionstack", length = 1024)
    private String wfExecutionStack;

    @Column(name = "itemstackfordisplay", length = 1024)
    private String itemStackForDisplay;

    @Column(name = "startdate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Column(name = "enddate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    @Column(name = "taskid", length = 100)
    private String taskId;

    @Column(name = "runningusername", length = 255)
    private String runningUserName;

    @Column(name = "runninginstanceid", length = 100)
    private String runningInstanceId;

    public String getGlobalState() {
        return globalState;
    }

    public String getCurrentItemState() {
        return currentItemState;
    }

    public String getWfExecutionStack() {
        return wfExecutionStack;
    }

    /**
     * This is the only field that can be changed without a full fromModel call.
     */
    public void setItemStackForDisplay(String itemStackForDisplay) {
        this.itemStackForDisplay = itemStackForDisplay;
    }

    @Override
    public WorkflowToken toModel() {
        // The id goes through the constructor, not a setter. Each call returns a new object, so
        // changes made to it reach this entity only through fromModel.
        WorkflowToken token = new WorkflowToken(getId());
        token.setName(name);
        token.setGlobalState(globalState);
        token.setCurrentItemState(currentItemState);
        token.setWfExecutionStack(wfExecutionStack);
        token.setItemStackForDisplay(itemStackForDisplay);
        token.setStartDate(startDate);
        token.setEndDate(endDate);
        token.setTaskId(taskId);
        token.setRunningUserName(runningUserName);
        token.setRunningInstanceId(runningInstanceId);
        return token;
    }

    @Override
    public void fromModel(WorkflowToken token) {
        // The id is not copied from the model; the entity keeps its own.
        this.name = token.getName();
        this.globalState = token.getGlobalState();
        this.currentItemState = token.getCurrentItemState();
        this.wfExecutionStack = token.getWfExecutionStack();
        this.itemStackForDisplay = token.getItemStackForDisplay();
        this.startDate = token.getStartDate();
        this.endDate = token.getEndDate();
        this.taskId = token.getTaskId();
        this.runningUserName = token.getRunningUserName();
        this.runningInstanceId = token.getRunningInstanceId();
    }
}
