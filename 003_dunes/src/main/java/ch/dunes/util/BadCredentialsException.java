package ch.dunes.util;

/**
 * The given user name and password were refused.
 */
public class BadCredentialsException extends DunesServerException
{
    private static final long serialVersionUID = 1L;

    public BadCredentialsException()
    {
	this("Bad credentials");
    }

    public BadCredentialsException(String message)
    {
	super(message);
    }
}
