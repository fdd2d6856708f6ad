/*
 * Checked exception for a failed plug-in finder, built from a message and optionally a cause.
 */
package ch.dunes.model.sdk;

/**
 * A plug-in finder failed.
 */
public class SDKFinderException extends Exception
{
	private static final long serialVersionUID = 1L;


	public SDKFinderException(String message)
	{
		super(message);
	}


	public SDKFinderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
