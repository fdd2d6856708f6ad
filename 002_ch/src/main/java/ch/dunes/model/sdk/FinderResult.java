package ch.dunes.model.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An object found through a plug-in: type, id and its properties (e.g. "name").
 */
public class FinderResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String id;
	public final Map<String, String> properties = new HashMap<String, String>();


	public FinderResult(String type, String id)
	{
		this.type = type;
		this.id = id;
	}


	public String getType()
	{
		return type;
	}


	public String getId()
	{
		return id;
	}


	public String get(String property)
	{
		return properties.get(property);
	}
}
