package ch.dunes.model.dunes;

import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * What policies and policy templates share: attributes, events watched on the policy itself and
 * the watched items, each with its events.
 */
public abstract class PolicyGeneric extends DunesObject
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String description;
	public String type;
	public List<Attribute> attributes = new ArrayList<Attribute>();
	public List<PolicyEventDescriptor> events = new ArrayList<PolicyEventDescriptor>();
	public List<PolicyItem> policyItems = new ArrayList<PolicyItem>();
	protected transient PolicyContent policyContent;


	protected PolicyGeneric(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getName()
	{
		return name;
	}


	public String getDescription()
	{
		return description;
	}


	public String getType()
	{
		return type;
	}


	public List<Attribute> getAttributes()
	{
		return attributes;
	}


	public List<PolicyEventDescriptor> getEvents()
	{
		return events;
	}


	public List<PolicyItem> getPolicyItems()
	{
		return policyItems;
	}


	/**
	 * The content the policy's XML is stored in; a new, empty one (with the policy's id) when
	 * none was set.
	 */
	public PolicyContent getPolicyContent()
	{
		if (policyContent == null)
		{
			policyContent = new PolicyContent(getFactory(), getId());
		}
		return policyContent;
	}


	@Override
	public void invalidate()
	{
		super.invalidate();
		policyContent = null;
	}
}
