package ch.dunes.model.type;

/**
 * A value of a type the server cannot handle.
 */
public class UnsupportedTypeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedTypeException(String message)
	{
		super(message);
	}
}
