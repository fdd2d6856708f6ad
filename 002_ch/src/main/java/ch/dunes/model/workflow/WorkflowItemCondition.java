package ch.dunes.model.workflow;

/**
 * A two-way decision: the out item when true, the alternative out item when false.
 */
public class WorkflowItemCondition extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public String altOutName;


	public WorkflowItemCondition(String name)
	{
		super(name);
	}


	public String getAltOutName()
	{
		return altOutName;
	}
}
