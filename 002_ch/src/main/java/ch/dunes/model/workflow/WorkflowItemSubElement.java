package ch.dunes.model.workflow;

/**
 * One workflow started by a multiple-workflow item, possibly on another server and with its own credentials.
 */
public class WorkflowItemSubElement extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public String linkedWorkflowId;
	public String serverUri;
	public String runningUserName;
	public String runningPassword;
	public String linkedCredentialParameterName;


	public WorkflowItemSubElement(String name)
	{
		super(name);
	}


	public String getLinkedWorkflowId()
	{
		return linkedWorkflowId;
	}


	public String getServerUri()
	{
		return serverUri;
	}


	public String getRunningUserName()
	{
		return runningUserName;
	}


	public String getRunningPassword()
	{
		return runningPassword;
	}


	public String getLinkedCredentialParameterName()
	{
		return linkedCredentialParameterName;
	}
}
