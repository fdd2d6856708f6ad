/*
 * Configuration-element folder with a display name and a parent folder. The same parent serves
 * both the rights parent and the parent handle. Because parentCategory is transient, a
 * deserialized folder has no parent and so acts as a root in both.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;

/**
 * Folder of configuration elements; folders nest under a parent folder.
 */
public class ConfigurationElementCategory extends DunesObject
{
	private static final long serialVersionUID = 1L;

	public String name;
	public transient ConfigurationElementCategory parentCategory;


	public ConfigurationElementCategory(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public String getDunesObjectName()
	{
		return "ConfigurationElementCategory";
	}


	@Override
	public IAccessRightsOwner getAccessRightsParent()
	{
		return parentCategory;
	}


	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		// No parent yields a null handle, the root case.
		return parentCategory == null ? null : parentCategory.getObjectHandle();
	}
}
