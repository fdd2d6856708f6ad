package ch.dunes.model;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.Serializable;

/**
 * Named, typed value of a configuration element, policy or workflow. The value is kept as text;
 * it may instead come from a key of a configuration element.
 */
public class Attribute implements IParameter, Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String type;
	public String value;
	public String description;
	public boolean readOnly;
	public String configurationElementId;
	public String configurationElementKey;


	public Attribute(String name, String type, String value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}


	@Override
	public String getName()
	{
		return name;
	}


	public String getType()
	{
		return type;
	}


	public String getTypeAsString()
	{
		return type;
	}


	public String getStringValue()
	{
		return value;
	}


	public String getDescription()
	{
		return description;
	}


	public boolean isReadOnly()
	{
		return readOnly;
	}


	public boolean isUsingConfigurationElement()
	{
		return configurationElementId != null;
	}


	public String getConfigurationElementId()
	{
		return configurationElementId;
	}


	public String getConfigurationElementKey()
	{
		return configurationElementKey;
	}


	/**
	 * The value as an object of its type: number gives a Double, boolean a Boolean, any other
	 * type the text itself. Null stays null.
	 */
	public Object fetchValue(IObjectFactory factory, ConvertorContext context) throws ConvertorException
	{
		if (value == null)
		{
			return null;
		}
		if ("number".equals(type))
		{
			try
			{
				return Double.valueOf(value);
			}
			catch (NumberFormatException e)
			{
				throw new ConvertorException("Attribute '" + name + "' is not a number: " + value, e);
			}
		}
		if ("boolean".equals(type))
		{
			return Boolean.valueOf(value);
		}
		return value;
	}


	/**
	 * The attribute as an attrib element: name, type, read-only (and the configuration element
	 * it is bound to), its value (Unicode-escaped when needed, flag encoded y/n) and description.
	 */
	public String toXmlElement()
	{
		StringBuilder builder = new StringBuilder("<attrib name='").append(name).append("' type='").append(type).append("' read-only='").append(readOnly).append("' ");
		if (isUsingConfigurationElement())
		{
			builder.append("conf-id=\"").append(configurationElementId).append("\" conf-key=\"").append(configurationElementKey).append("\" ");
		}
		builder.append(">");
		if (value != null)
		{
			boolean encoded = UnicodeHelper.hasSpecialCharacters(value);
			builder.append("<value encoded='").append(encoded ? 'y' : 'n').append("'>");
			XmlEncodingHelper.appendValidCDATA(builder, encoded ? UnicodeHelper.encodeString(value) : value);
			builder.append("</value>");
		}
		if (description != null && description.length() > 0)
		{
			builder.append("<description>");
			XmlEncodingHelper.appendValidCDATA(builder, description);
			builder.append("</description>");
		}
		return builder.append("</attrib>").toString();
	}
}
