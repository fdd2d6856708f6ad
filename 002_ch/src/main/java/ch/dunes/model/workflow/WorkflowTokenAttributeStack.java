/*
 * Each instance owns one final list created at construction; the getter returns that live list, so
 * callers add or remove attributes through it, and it is never replaced or null.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of one level of a workflow execution.
 */
public class WorkflowTokenAttributeStack implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<WorkflowTokenAttribute> workflowAttributes = new ArrayList<WorkflowTokenAttribute>();

	public List<WorkflowTokenAttribute> getWorkflowAttributes()
	{
		return workflowAttributes;
	}
}
