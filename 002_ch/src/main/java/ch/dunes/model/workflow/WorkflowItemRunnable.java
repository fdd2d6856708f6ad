/*
 * Holds script text in a public field with a getter; WorkflowItemTask extends it with action,
 * launched-workflow and interaction fields.
 */
package ch.dunes.model.workflow;

/**
 * An item that runs a script.
 */
public class WorkflowItemRunnable extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public String scriptContent;


	public WorkflowItemRunnable(String name)
	{
		super(name);
	}


	public String getScriptContent()
	{
		return scriptContent;
	}
}
