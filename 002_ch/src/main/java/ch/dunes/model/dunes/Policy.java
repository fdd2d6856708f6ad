package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

/**
 * A policy: runs as the given user and is in a state such as started or stopped.
 */
public class Policy extends PolicyGeneric
{
	private static final long serialVersionUID = 1L;

	public String state;
	public String runningUserName;
	public String runningPassword;


	public Policy(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getDunesObjectName()
	{
		return "Policy";
	}


	public String getState()
	{
		return state;
	}


	public String getRunningUserName()
	{
		return runningUserName;
	}


	public String getRunningPassword()
	{
		return runningPassword;
	}
}
