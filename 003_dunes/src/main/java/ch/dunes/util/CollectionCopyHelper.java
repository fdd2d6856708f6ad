/*
 * Deep-copies a collection by Java serialization: writing it to bytes and reading it back gives
 * new instances of every element.
 */
package ch.dunes.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public final class CollectionCopyHelper
{
	private CollectionCopyHelper()
	{
	}


	/**
	 * Copies the collection and each of its (serializable) elements, so the copy shares no element
	 * with the source. Null gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> deepCopy(Collection<T> source)
	{
		if (source == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Wrapping the source in an ArrayList means the copy is always an ArrayList. A
			// non-serializable element fails here as an IOException, which becomes an
			// IllegalArgumentException.
			out.writeObject(new ArrayList<T>(source));
			// Closing flushes the stream, so toByteArray holds the whole object.
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return (Collection<T>) in.readObject();
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("collection cannot be copied", e);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("collection cannot be copied", e);
		}
	}
}
