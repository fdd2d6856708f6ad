package ch.dunes.model.type;

import java.io.Serializable;

/**
 * Type-name rules. An array type is written "Array/&lt;element type&gt;"; a composite type lists
 * its fields in parentheses, e.g. "Address(street:string,zip:number)".
 */
public final class Type
{
	public static final String ARRAY_PREFIX = "Array/";

	/**
	 * A value kept as text.
	 */
	public static class TypeValueHolder implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String value;


		public TypeValueHolder(String value)
		{
			this.value = value;
		}
	}


	private Type()
	{
	}


	public static boolean isArray(String type)
	{
		return type != null && type.startsWith(ARRAY_PREFIX);
	}


	/**
	 * Element type of an array type ("Array/string" gives "string"); other types are returned as
	 * they are.
	 */
	public static String getElementType(String type)
	{
		return isArray(type) ? type.substring(ARRAY_PREFIX.length()) : type;
	}


	public static boolean isCompositeType(String type)
	{
		return type != null && type.indexOf('(') > 0 && type.endsWith(")");
	}
}
