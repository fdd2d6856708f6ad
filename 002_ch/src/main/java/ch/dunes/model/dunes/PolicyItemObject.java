package ch.dunes.model.dunes;

import ch.dunes.util.URI;

/**
 * A watched inventory object, named by its URI and plug-in (SDK) type.
 */
public class PolicyItemObject extends PolicyItem
{
	private static final long serialVersionUID = 1L;

	public int type;
	public String sdkType;
	public URI uri;


	public PolicyItemObject(String tag)
	{
		super(tag);
	}


	public int getType()
	{
		return type;
	}


	public String getSdkType()
	{
		return sdkType;
	}


	public URI getUri()
	{
		return uri;
	}
}
