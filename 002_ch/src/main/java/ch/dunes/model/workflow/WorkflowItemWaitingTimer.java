/*
 * Like the event item, it adds no fields; the class alone marks it.
 */
package ch.dunes.model.workflow;

/**
 * Waits until a date.
 */
public class WorkflowItemWaitingTimer extends WorkflowItem
{
	private static final long serialVersionUID = 1L;


	public WorkflowItemWaitingTimer(String name)
	{
		super(name);
	}
}
