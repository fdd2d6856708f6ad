package ch.dunes.model.dunes;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.IAccessRightsOwner;

import java.io.Serializable;

/**
 * Base of the server's model objects: an id and the factory the object was loaded from (not
 * serialized).
 */
public abstract class DunesObject implements IModelObject, IAccessRightsOwner, Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private transient IObjectFactory factory;


	protected DunesObject(String id)
	{
		this(null, id);
	}


	protected DunesObject(IObjectFactory factory, String id)
	{
		this.factory = factory;
		this.id = id;
	}


	public abstract String getName();


	/** type name of the object, as used in handles and URIs */
	public abstract String getDunesObjectName();


	public String getId()
	{
		return id;
	}


	public IObjectFactory getFactory()
	{
		return factory;
	}


	/**
	 * Binds the object to the factory it is used through from now on and registers it there;
	 * the factory refuses an object it already holds.
	 */
	public void register(IVSOFactory aFactory) throws AlreadyRegisteredException
	{
		factory = aFactory;
		aFactory.registerObject(this);
	}


	/**
	 * Drops cached state so it is loaded again; the base class caches nothing.
	 */
	public void invalidate()
	{
	}


	@Override
	public ModelObjectHandle getObjectHandle()
	{
		return new ModelObjectHandle(getDunesObjectName(), getId());
	}


	/**
	 * Handle of the object rights are inherited from; null for a root object.
	 */
	public ModelObjectHandle getParentObjectHandle()
	{
		return null;
	}


	@Override
	public ModelObjectHandle getParentObjectHandle(Object context)
	{
		return getParentObjectHandle();
	}


	/**
	 * Null for a root object.
	 */
	@Override
	public IAccessRightsOwner getAccessRightsParent()
	{
		return null;
	}
}
