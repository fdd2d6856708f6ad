/*
 * Both directions run every value through the one valueConvertor given at construction. Reading
 * parses the text with java.util.Properties, converts each value and keeps only the result's
 * toString inside a TypeValueHolder. Writing unwraps holders, converts each value back to text and
 * lets Properties escape and format the lines.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Converts a set of named values written in properties form (one "key=value" a line) into a
 * Hashtable of TypeValueHolders and back; each value goes through the value convertor.
 */
public class PropertiesConvertor implements Convertor
{
	private final Convertor valueConvertor;


	public PropertiesConvertor(Convertor valueConvertor)
	{
		this.valueConvertor = valueConvertor;
	}


	@Override
	public Object toObject(String stringRepresentation, IObjectFactory objectFactory, ConvertorContext context) throws ConvertorException
	{
		Properties properties = new Properties();
		try
		{
			properties.load(new StringReader(stringRepresentation));
		}
		catch (IOException e)
		{
			throw new ConvertorException("Cannot read properties", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new ConvertorException("Cannot read properties", e);
		}
		Hashtable<String, Type.TypeValueHolder> result = new Hashtable<String, Type.TypeValueHolder>();
		for (String key : properties.stringPropertyNames())
		{
			Object value = valueConvertor.toObject(properties.getProperty(key), objectFactory, context);
			// A null result from the value convertor still gets a holder, with a null value, so
			// the key is kept and Hashtable's ban on null values is not hit.
			result.put(key, new Type.TypeValueHolder(value == null ? null : value.toString()));
		}
		return result;
	}


	@Override
	public void toString(StringBuffer buffer, Object obj, ConvertorContext context) throws ConvertorException
	{
		Properties properties = new Properties();
		// obj must be a Map, or the cast throws ClassCastException; values that are not holders
		// are passed to the convertor as they are.
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet())
		{
			Object holder = entry.getValue();
			StringBuffer value = new StringBuffer();
			valueConvertor.toString(value, holder instanceof Type.TypeValueHolder ? ((Type.TypeValueHolder) holder).value : holder, context);
			properties.setProperty(String.valueOf(entry.getKey()), value.toString());
		}
		StringWriter writer = new StringWriter();
		try
		{
			// A null comment means only the timestamp comment line comes before the key=value
			// lines, and their order follows the Properties table, not the map.
			properties.store(writer, null);
		}
		catch (IOException e)
		{
			throw new ConvertorException("Cannot write properties", e);
		}
		buffer.append(writer.toString());
	}
}
