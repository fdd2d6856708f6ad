/*
 * Holds a configuration element's stored XML as a model object, set and read through the accessors
 * or the public field. A content object has no name of its own, so getName always returns null.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;

/**
 * Stored XML of a configuration element (see XmlConfigurationElementContentWriter).
 */
public class ConfigurationElementContent extends DunesObject implements IDunesObjectContent
{
	private static final long serialVersionUID = 1L;

	public String xmlContent;


	public ConfigurationElementContent(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	/** contents carry no name of their own */
	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getDunesObjectName()
	{
		return "ConfigurationElementContent";
	}


	public String getXmlContent()
	{
		return xmlContent;
	}


	public void setXmlContent(String value)
	{
		xmlContent = value;
	}
}
