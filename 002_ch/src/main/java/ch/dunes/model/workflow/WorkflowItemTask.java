package ch.dunes.model.workflow;

/**
 * A scripted task; it may call an action (script module), launch a workflow or ask for an interaction.
 */
public class WorkflowItemTask extends WorkflowItemRunnable
{
	private static final long serialVersionUID = 1L;

	public String scriptModuleName;
	public String launchedWorkflowId;
	public String interaction;


	public WorkflowItemTask(String name)
	{
		super(name);
	}


	public String getScriptModuleName()
	{
		return scriptModuleName;
	}


	public String getLaunchedWorkflowId()
	{
		return launchedWorkflowId;
	}


	public String getInteraction()
	{
		return interaction;
	}
}
