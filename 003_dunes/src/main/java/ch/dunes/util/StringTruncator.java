package ch.dunes.util;

public final class StringTruncator
{
	private StringTruncator()
	{
	}


	/**
	 * Cuts the value to at most maxLength characters; null stays null.
	 */
	public static String truncate(String value, int maxLength)
	{
		if (value == null || value.length() <= maxLength)
		{
			return value;
		}
		return value.substring(0, maxLength);
	}
}
