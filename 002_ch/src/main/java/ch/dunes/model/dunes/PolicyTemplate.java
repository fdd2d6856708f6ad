/*
 * Extends the data policies share with a version string and an allowed-operations string. Both are
 * public fields read through getters, and the object type name reported is PolicyTemplate.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

/**
 * A versioned policy template policies are created from.
 */
public class PolicyTemplate extends PolicyGeneric
{
	private static final long serialVersionUID = 1L;

	public String version;
	public String allowedOperations;


	public PolicyTemplate(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getDunesObjectName()
	{
		return "PolicyTemplate";
	}


	public String getVersion()
	{
		return version;
	}


	public String getAllowedOperations()
	{
		return allowedOperations;
	}
}
