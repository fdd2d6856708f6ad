package ch.dunes.util.security;

/**
 * A running password may carry a session id instead of a password; such a value is the session id
 * behind a fixed prefix.
 */
public class PasswordTokenUtils
{
    private static final String SESSION_PREFIX = "{session}";

    public static String prepare(String sessionId)
    {
	return SESSION_PREFIX + sessionId;
    }

    /**
     * The session id carried by the password, or null for a plain password.
     */
    public static String extractSessionId(String password)
    {
	if (password != null && password.startsWith(SESSION_PREFIX)) {
	    return password.substring(SESSION_PREFIX.length());
	}
	return null;
    }
}
