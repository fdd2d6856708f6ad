package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * Reference from an item to another model object (of class T) by type name and id.
 */
public class ReferenceElement<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String referencedType;
	public String referencedId;


	public ReferenceElement(String referencedType, String referencedId)
	{
		this.referencedType = referencedType;
		this.referencedId = referencedId;
	}


	public String getReferencedType()
	{
		return referencedType;
	}


	public String getReferencedId()
	{
		return referencedId;
	}
}
