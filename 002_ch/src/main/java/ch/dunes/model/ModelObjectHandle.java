package ch.dunes.model;

import java.io.Serializable;

/**
 * Reference to a model object by type name and id, with an optional lookup context.
 */
public class ModelObjectHandle implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String id;
	private final Object context;


	public ModelObjectHandle(String type, String id)
	{
		this(type, id, null);
	}


	public ModelObjectHandle(String type, String id, Object context)
	{
		this.type = type;
		this.id = id;
		this.context = context;
	}


	public String getType()
	{
		return type;
	}


	public String getId()
	{
		return id;
	}


	public Object getContext()
	{
		return context;
	}
}
