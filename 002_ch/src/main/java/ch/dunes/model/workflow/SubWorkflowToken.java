/*
 * Mutable model object filled through setters. getParentObjectHandle builds a new WorkflowToken
 * handle from parentWfTokenId on each call, so it always reflects the latest setParentWfTokenId
 * and ties the sub-workflow run to the run that called it.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;

/**
 * Link of a sub-workflow run (workflowTokenId) to the token of the workflow that called it
 * (parentWfTokenId).
 */
public class SubWorkflowToken extends DunesObject
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String globalState;
	private String workflowId;
	private String workflowTokenId;
	private String parentWfTokenId;

	/**
	 * Uses the id-only DunesObject constructor, so this token is made without an object factory.
	 */
	public SubWorkflowToken(String id)
	{
		super(id);
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getDunesObjectName()
	{
		return "SubWorkflowToken";
	}

	/**
	 * The token of the calling workflow.
	 */
	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		// The handle is built fresh on each call; if parentWfTokenId was never set, it carries a
		// null id.
		return new ModelObjectHandle("WorkflowToken", parentWfTokenId);
	}

	public String getGlobalState()
	{
		return globalState;
	}

	public void setGlobalState(String globalState)
	{
		this.globalState = globalState;
	}

	public String getWorkflowId()
	{
		return workflowId;
	}

	public void setWorkflowId(String workflowId)
	{
		this.workflowId = workflowId;
	}

	public String getWorkflowTokenId()
	{
		return workflowTokenId;
	}

	public void setWorkflowTokenId(String workflowTokenId)
	{
		this.workflowTokenId = workflowTokenId;
	}

	public String getParentWfTokenId()
	{
		return parentWfTokenId;
	}

	/**
	 * This value feeds getParentObjectHandle.
	 */
	public void setParentWfTokenId(String parentWfTokenId)
	{
		this.parentWfTokenId = parentWfTokenId;
	}
}
