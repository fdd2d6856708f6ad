/*
 * Checked exception signalling that no plug-in provides a type, built from a message and
 * optionally a cause.
 */
package ch.dunes.model.sdk;

/**
 * No plug-in provides the type.
 */
public class SDKNoSuchTypeException extends Exception
{
	private static final long serialVersionUID = 1L;


	public SDKNoSuchTypeException(String message)
	{
		super(message);
	}


	public SDKNoSuchTypeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
