package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * Name, type and value (as text) of an attribute or parameter of a workflow run.
 */
public class WorkflowTokenAttribute implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String type;
	public String value;


	public WorkflowTokenAttribute(String name, String type, String value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}


	public String getName()
	{
		return name;
	}


	public String getType()
	{
		return type;
	}


	public String getValue()
	{
		return value;
	}
}
