package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * Binds an item's local parameter to a workflow attribute or parameter (export name); an
 * iterator binding walks over an array.
 */
public class BindingElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String localName;
	public String type;
	public String exportName;
	public String description;
	public boolean explicitlyNotBound;
	public boolean iterator;


	public BindingElement(String localName, String type, String exportName)
	{
		this.localName = localName;
		this.type = type;
		this.exportName = exportName;
	}


	public String getLocalName()
	{
		return localName;
	}


	public String getType()
	{
		return type;
	}


	public String getExportName()
	{
		return exportName;
	}


	public String getDescription()
	{
		return description;
	}


	public boolean isExplicitlyNotBound()
	{
		return explicitlyNotBound;
	}


	public boolean isIterator()
	{
		return iterator;
	}
}
