package ch.dunes.model.workflow;

/**
 * Runs the referenced object once per element of an array, with an optional catch block run on a failed iteration.
 */
public class WorkflowItemForeach extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public ReferenceElement<?> iterationElement;
	public WorkflowItemRunnable loopInnerCatchBlock;


	public WorkflowItemForeach(String name)
	{
		super(name);
	}


	public ReferenceElement<?> getIterationElement()
	{
		return iterationElement;
	}


	public WorkflowItemRunnable getLoopInnerCatchBlock()
	{
		return loopInnerCatchBlock;
	}
}
