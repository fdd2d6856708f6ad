package ch.dunes.model.dunes;

import ch.dunes.model.workflow.BindingElement;

import java.io.Serializable;
import java.util.List;

/**
 * An event a policy reacts to, by running its script or starting a workflow with the given
 * input bindings.
 */
public class PolicyEventDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public boolean active;
	public String script;
	public String workflowId;
	public List<BindingElement> bindings;


	public PolicyEventDescriptor(String name)
	{
		this.name = name;
	}


	public String getName()
	{
		return name;
	}


	public boolean isActive()
	{
		return active;
	}


	public String getScript()
	{
		return script;
	}


	public String getWorkflowId()
	{
		return workflowId;
	}


	public List<BindingElement> getBindings()
	{
		return bindings;
	}
}
