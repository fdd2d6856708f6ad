package ch.dunes.model.dunes;

/**
 * Event raised by a trigger of the watched object.
 */
public class PolicyTriggerEventDescriptor extends PolicyEventDescriptor
{
	private static final long serialVersionUID = 1L;


	public PolicyTriggerEventDescriptor(String name)
	{
		super(name);
	}
}
