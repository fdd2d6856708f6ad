package ch.dunes.model.workflow;

/**
 * A decision made by a script.
 */
public class WorkflowItemCustomCondition extends WorkflowItemCondition
{
	private static final long serialVersionUID = 1L;


	public WorkflowItemCustomCondition(String name)
	{
		super(name);
	}
}
