/*
 * Holds the raw bytes of one resource element, linked to it through resourceElementId, beside its
 * own id and an owner string. The id is final and set only by the constructor. The byte array
 * reference is stored and returned as it is, so callers share the same array.
 */
package ch.dunes.model.resource;

import ch.dunes.model.dunes.IDunesObjectContent;

import java.io.Serializable;

/**
 * The data of a resource element. A non-null obfuscation owner means the data is stored
 * obfuscated for that owner.
 */
public class ResourceElementContent implements IDunesObjectContent, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private String resourceElementId;
	private byte[] content;
	private String obfuscationOwner;

	public ResourceElementContent(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getResourceElementId()
	{
		return resourceElementId;
	}

	public void setResourceElementId(String resourceElementId)
	{
		this.resourceElementId = resourceElementId;
	}

	public byte[] getContent()
	{
		return content;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public String getObfuscationOwner()
	{
		return obfuscationOwner;
	}

	public void setObfuscationOwner(String obfuscationOwner)
	{
		this.obfuscationOwner = obfuscationOwner;
	}
}
