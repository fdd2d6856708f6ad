package ch.dunes.model;

/**
 * The object is already registered with the factory.
 */
public class AlreadyRegisteredException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AlreadyRegisteredException(String message)
	{
		super(message);
	}
}
