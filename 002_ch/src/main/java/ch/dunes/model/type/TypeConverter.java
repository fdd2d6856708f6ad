package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared registry of the model classes that dunes URIs name by type.
 */
public class TypeConverter
{
	private static final TypeConverter SHARED = new TypeConverter();

	private final Map<String, Class<?>> uriTypes = new ConcurrentHashMap<String, Class<?>>();


	/**
	 * Leaves the string as it is in both directions.
	 */
	public static class NotConvertingObjectConvertor implements Convertor
	{
		@Override
		public Object toObject(String stringRepresentation, IObjectFactory objectFactory, ConvertorContext context)
		{
			return stringRepresentation;
		}


		@Override
		public void toString(StringBuffer buffer, Object obj, ConvertorContext context)
		{
			buffer.append(obj);
		}
	}


	public static TypeConverter getSharedConverter()
	{
		return SHARED;
	}


	/**
	 * Makes URIs of the given type name resolve to the class; a later registration of the same
	 * name replaces the earlier one.
	 */
	public void registerForURIConversion(String typeName, Class<?> modelClass)
	{
		uriTypes.put(typeName, modelClass);
	}
}
