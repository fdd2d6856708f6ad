/*
 * Checked exception for a failed plug-in command, built from a message and optionally the
 * underlying cause.
 */
package ch.dunes.model.sdk;

/**
 * A plug-in command failed.
 */
public class SDKModuleExecuteCommandException extends Exception
{
	private static final long serialVersionUID = 1L;


	public SDKModuleExecuteCommandException(String message)
	{
		super(message);
	}


	public SDKModuleExecuteCommandException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
