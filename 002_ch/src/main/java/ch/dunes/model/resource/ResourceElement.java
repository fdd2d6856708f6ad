/*
 * Holds the descriptive data of a stored resource: name, description, MIME type, version string
 * and the id of the folder it sits in. Every field is a public string with a plain getter and
 * setter, and none is checked.
 */
package ch.dunes.model.resource;

import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;

/**
 * A stored resource (file content) in a resource folder.
 */
public class ResourceElement extends DunesObject
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String description;
	public String mimeType;
	public String version;
	public String resourceElementCategoryId;


	public ResourceElement(String id)
	{
		super(id);
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public String getDunesObjectName()
	{
		return "ResourceElement";
	}


	public String getResourceElementCategoryId()
	{
		return resourceElementCategoryId;
	}


	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		// The handle is built even when the folder id is null, unlike the folder class, which
		// returns no handle then; an element without a folder gets a handle with a null id.
		return new ModelObjectHandle("ResourceElementCategory", resourceElementCategoryId);
	}


	public String getDescription()
	{
		return description;
	}


	public String getMimeType()
	{
		return mimeType;
	}


	public String getVersion()
	{
		return version;
	}


	public void setName(String value)
	{
		name = value;
	}


	public void setDescription(String value)
	{
		description = value;
	}


	public void setResourceElementCategoryId(String value)
	{
		resourceElementCategoryId = value;
	}


	public void setMimeType(String value)
	{
		mimeType = value;
	}


	public void setVersion(String value)
	{
		version = value;
	}
}
