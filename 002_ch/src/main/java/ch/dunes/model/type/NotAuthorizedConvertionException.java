package ch.dunes.model.type;

/**
 * A conversion refused because the user may not see the object.
 */
public class NotAuthorizedConvertionException extends ConvertorException
{
	private static final long serialVersionUID = 1L;

	public NotAuthorizedConvertionException(String message)
	{
		super(message);
	}
}
