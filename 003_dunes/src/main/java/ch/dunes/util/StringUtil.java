package ch.dunes.util;

/**
 * Null-safe string tests.
 */
public class StringUtil
{
    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String value)
    {
	return value == null || value.trim().length() == 0;
    }

    public static boolean hasText(String value)
    {
	return !isBlank(value);
    }
}
