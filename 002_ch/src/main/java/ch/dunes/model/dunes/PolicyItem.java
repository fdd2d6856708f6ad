package ch.dunes.model.dunes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Something a policy watches, under a tag, with the events it reacts to.
 */
public abstract class PolicyItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String tag;
	public String description;
	public List<PolicyEventDescriptor> events = new ArrayList<PolicyEventDescriptor>();


	protected PolicyItem(String tag)
	{
		this.tag = tag;
	}


	public String getTag()
	{
		return tag;
	}


	public String getDescription()
	{
		return description;
	}


	public List<PolicyEventDescriptor> getEvents()
	{
		return events;
	}
}
