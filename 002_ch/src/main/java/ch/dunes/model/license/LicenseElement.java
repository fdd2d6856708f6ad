/*
 * Carries one licence as four strings: owner, description, the plug-in it targets and the licence
 * string. The bean has only a no-argument constructor and no checks; each field starts null and is
 * read or written only through its own accessor.
 */
package ch.dunes.model.license;

import java.io.Serializable;

/**
 * A licence key with its owner and the plug-in it applies to.
 */
public class LicenseElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String owner;
	private String licenseDescription;
	private String pluginTarget;
	private String licenseString;

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getLicenseDescription()
	{
		return licenseDescription;
	}

	public void setLicenseDescription(String licenseDescription)
	{
		this.licenseDescription = licenseDescription;
	}

	public String getPluginTarget()
	{
		return pluginTarget;
	}

	public void setPluginTarget(String pluginTarget)
	{
		this.pluginTarget = pluginTarget;
	}

	public String getLicenseString()
	{
		return licenseString;
	}

	public void setLicenseString(String licenseString)
	{
		this.licenseString = licenseString;
	}
}
