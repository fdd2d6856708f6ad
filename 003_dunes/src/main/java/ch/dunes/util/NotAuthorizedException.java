package ch.dunes.util;

/**
 * The calling user lacks the rights for the requested operation.
 */
public class NotAuthorizedException extends DunesServerException
{
    private static final long serialVersionUID = 1L;

    public NotAuthorizedException(String message)
    {
	super(message);
    }
}
