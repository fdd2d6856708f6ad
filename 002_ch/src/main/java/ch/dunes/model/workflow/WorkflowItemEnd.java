package ch.dunes.model.workflow;

/**
 * End of the workflow; end mode 0 ends it normally, 1 with an error.
 */
public class WorkflowItemEnd extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public int endMode;


	public WorkflowItemEnd(String name)
	{
		super(name);
	}


	public int getEndMode()
	{
		return endMode;
	}
}
