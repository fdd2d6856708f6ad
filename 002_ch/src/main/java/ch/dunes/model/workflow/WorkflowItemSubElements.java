/*
 * Holds the sub-element list as a public field; the getter returns that same list, which stays
 * null until a caller assigns one.
 */
package ch.dunes.model.workflow;

import java.util.List;

/**
 * Starts several workflows (its sub-elements).
 */
public class WorkflowItemSubElements extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public List<WorkflowItemSubElement> wfItemSubElements;


	public WorkflowItemSubElements(String name)
	{
		super(name);
	}


	public List<WorkflowItemSubElement> getWfItemSubElements()
	{
		return wfItemSubElements;
	}
}
