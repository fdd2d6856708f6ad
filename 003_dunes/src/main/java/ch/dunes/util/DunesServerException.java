/*
 * A checked server exception that can be built from a message, a message and a cause, or a cause
 * alone.
 */
package ch.dunes.util;

/**
 * Checked failure of a server operation.
 */
public class DunesServerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DunesServerException(String message)
    {
	super(message);
    }

    public DunesServerException(String message, Throwable cause)
    {
	super(message, cause);
    }

    public DunesServerException(Throwable cause)
    {
	super(cause);
    }
}
