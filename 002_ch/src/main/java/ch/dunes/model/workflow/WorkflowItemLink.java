/*
 * Its only state of its own is the linked workflow id, held in a public field with a getter and no
 * setter.
 */
package ch.dunes.model.workflow;

/**
 * Starts another workflow.
 */
public class WorkflowItemLink extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public String linkedWorkflowId;


	public WorkflowItemLink(String name)
	{
		super(name);
	}


	public String getLinkedWorkflowId()
	{
		return linkedWorkflowId;
	}
}
