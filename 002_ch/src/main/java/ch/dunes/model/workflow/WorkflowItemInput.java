package ch.dunes.model.workflow;

import ch.dunes.model.presentation.Presentation;

/**
 * Asks a user for input, shown through its presentation.
 */
public class WorkflowItemInput extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public Presentation presentation;


	public WorkflowItemInput(String name)
	{
		super(name);
	}


	public Presentation getPresentation()
	{
		return presentation;
	}
}
