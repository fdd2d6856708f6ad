package ch.dunes.util;

/**
 * The server failed its integrity check.
 */
public class ServerModeCheckerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServerModeCheckerException(String message)
    {
	super(message);
    }
}
