package ch.dunes.model.ar;

import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectHandle;

import java.io.Serializable;

/**
 * Rights granted on one object (the owner) to the members of one LDAP element; each character of
 * the rights string is one right (see AccessRightsActions).
 */
public class AccessRights implements IModelObject, Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String ownerId;
	private String ldapNamespace;
	private String rights;

	public AccessRights(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(String ownerId)
	{
		this.ownerId = ownerId;
	}

	public String getLdapNamespace()
	{
		return ldapNamespace;
	}

	public void setLdapNamespace(String ldapNamespace)
	{
		this.ldapNamespace = ldapNamespace;
	}

	public String getRights()
	{
		return rights;
	}

	public void setRights(String rights)
	{
		this.rights = rights;
	}

	@Override
	public ModelObjectHandle getObjectHandle()
	{
		return new ModelObjectHandle("AccessRights", id);
	}

	/**
	 * The owning object; its type is not known here.
	 */
	@Override
	public ModelObjectHandle getParentObjectHandle(Object context)
	{
		return new ModelObjectHandle(null, ownerId, context);
	}
}
