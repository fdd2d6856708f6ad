/*
 * Adds no fields; only its class sets it apart from other workflow items.
 */
package ch.dunes.model.workflow;

/**
 * Waits for an event.
 */
public class WorkflowItemWaitingEvent extends WorkflowItem
{
	private static final long serialVersionUID = 1L;


	public WorkflowItemWaitingEvent(String name)
	{
		super(name);
	}
}
