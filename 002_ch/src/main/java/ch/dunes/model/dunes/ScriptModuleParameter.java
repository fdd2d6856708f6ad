/*
 * Keeps one parameter's position, name and type, fixed by the constructor, plus a description that
 * can be changed later.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IParameter;

import java.io.Serializable;

/**
 * Input parameter of an action or workflow: position, name, type and description.
 */
public class ScriptModuleParameter implements IParameter, Serializable
{
	private static final long serialVersionUID = 1L;

	public int position;
	public String name;
	public String type;
	public String description;


	/**
	 * The position is stored as given; nothing compares it with other parameters, so duplicate
	 * positions or gaps are kept.
	 */
	public ScriptModuleParameter(int position, String name, String type)
	{
		this.position = position;
		this.name = name;
		this.type = type;
	}


	@Override
	public String getName()
	{
		return name;
	}


	public String getType()
	{
		return type;
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String value)
	{
		description = value;
	}
}
