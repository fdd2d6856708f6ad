package ch.dunes.util;

/**
 * Thrown when a string is not a dunes object URI.
 */
public class MalformedURIException extends Exception
{
	private static final long serialVersionUID = 1L;


	public MalformedURIException(String message)
	{
		super(message);
	}
}
