/*
 * Persisted record of one workflow run, kept as a DunesObject whose parent is the workflow named
 * by workflowId. Plain fields hold the run's state, dates, runner and position, and setters update
 * them as the run moves on. isFinishedState compares globalState with the three end-state
 * constants through WorkflowTokenHelper. getExecutionStack turns the slash-separated id string
 * into an IdStack.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;

import java.util.Date;

/**
 * One run of a workflow: its state, who runs it, where it stands (stacks of item ids and
 * names, separated by "/").
 */
public class WorkflowToken extends DunesObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * These are the only states WorkflowTokenHelper counts as finished; any other globalState
	 * value, null included, makes isFinishedState return false.
	 */
	public static final String STATE_COMPLETED = "completed";
	public static final String STATE_FAILED = "failed";
	public static final String STATE_CANCELED = "canceled";

	public String name;
	public String workflowId;
	public String globalState;
	public String currentItemState;
	public Date startDate;
	public Date endDate;
	public String runningUserName;
	public String runningInstanceId;
	public String taskId;
	/** ids of the items being run, outermost first, "/"-separated */
	public String wfExecutionStack;
	/** display names of the same items */
	public String itemDisplayNameStack;
	/** the same stack as shown to users */
	public String itemStackForDisplay;
	/**
	 * Transient, so it is left out of serialization and comes back null when a token is
	 * deserialized.
	 */
	public transient Workflow currentWorkflow;


	public WorkflowToken(String id)
	{
		super(id);
	}


	public WorkflowToken(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public String getDunesObjectName()
	{
		return "WorkflowToken";
	}


	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		// Builds a new handle on each call from the current workflowId, so the parent always
		// follows that field.
		return new ModelObjectHandle("Workflow", workflowId);
	}


	public Workflow getCurrentWorkflow()
	{
		return currentWorkflow;
	}


	public String getGlobalState()
	{
		return globalState;
	}


	public Date getStartDate()
	{
		return startDate;
	}


	public String getRunningUserName()
	{
		return runningUserName;
	}


	public String getRunningInstanceId()
	{
		return runningInstanceId;
	}


	public String getTaskId()
	{
		return taskId;
	}


	public IdStack getExecutionStack()
	{
		// Parses wfExecutionStack into a new IdStack on every call; since the stored value is an
		// immutable String, changes to the returned stack never reach the token and must be stored
		// back with setWfExecutionStack.
		return new IdStack(wfExecutionStack);
	}


	public String getWfExecutionStack()
	{
		return wfExecutionStack;
	}


	public String getItemDisplayNameStack()
	{
		return itemDisplayNameStack;
	}


	public String getItemStackForDisplay()
	{
		return itemStackForDisplay;
	}


	public String getCurrentItemState()
	{
		return currentItemState;
	}


	public Date getEndDate()
	{
		return endDate;
	}


	/**
	 * True once the run has ended (completed, failed or canceled).
	 */
	public boolean isFinishedState()
	{
		// A token whose globalState was never set counts as not finished.
		return WorkflowTokenHelper.isStateFinished(globalState);
	}


	public void setName(String value)
	{
		name = value;
	}


	public void setGlobalState(String value)
	{
		globalState = value;
	}


	public void setCurrentItemState(String value)
	{
		currentItemState = value;
	}


	public void setWfExecutionStack(String value)
	{
		wfExecutionStack = value;
	}


	public void setItemStackForDisplay(String value)
	{
		itemStackForDisplay = value;
	}


	public void setStartDate(Date value)
	{
		startDate = value;
	}


	public void setEndDate(Date value)
	{
		endDate = value;
	}


	public void setTaskId(String value)
	{
		taskId = value;
	}


	public void setRunningUserName(String value)
	{
		runningUserName = value;
	}


	public void setRunningInstanceId(String value)
	{
		runningInstanceId = value;
	}
}
