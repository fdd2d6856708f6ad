/*
 * Holds a resource folder's name, description and the id of the folder that contains it, so
 * folders form a tree through parent ids. Fields start null and are set only through the setters,
 * with no checks.
 */
package ch.dunes.model.resource;

import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;

/**
 * Folder of resource elements; folders nest under a parent folder (none for a root folder).
 */
public class ResourceElementCategory extends DunesObject
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String description;
	public String parentResourceElementCategoryId;


	public ResourceElementCategory(String id)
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
		return "ResourceElementCategory";
	}


	public String getParentResourceElementCategoryId()
	{
		return parentResourceElementCategoryId;
	}


	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		// A null parent id marks a root folder and gives no handle. Otherwise the handle reuses
		// this class's own type name, since the parent is also a folder; for example, parent id
		// "p1" gives a ResourceElementCategory handle for "p1".
		return parentResourceElementCategoryId == null ? null : new ModelObjectHandle(getDunesObjectName(), parentResourceElementCategoryId);
	}


	public String getDescription()
	{
		return description;
	}


	public void setName(String value)
	{
		name = value;
	}


	public void setDescription(String value)
	{
		description = value;
	}


	public void setParentResourceElementCategoryId(String value)
	{
		parentResourceElementCategoryId = value;
	}
}
