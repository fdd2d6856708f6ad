package ch.dunes.util;

public final class ObjectCompare
{
	private ObjectCompare()
	{
	}


	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean equals(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}
}
