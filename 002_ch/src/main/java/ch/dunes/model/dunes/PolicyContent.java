package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

/**
 * Stored XML of a policy or policy template; its id is the policy's id.
 */
public class PolicyContent extends DunesObject implements IDunesObjectContent
{
	private static final long serialVersionUID = 1L;

	public String xmlContent;


	public PolicyContent(IObjectFactory factory, String id)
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
		return "PolicyContent";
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
