package ch.dunes.mbean.util;

/**
 * Failure of a call on a server MBean; the code tells which step failed.
 */
public class DunesMBeanException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DunesMBeanException(long code, Exception cause)
    {
	super("MBean call failed (code " + code + "): " + cause.getMessage(), cause);
    }
}
