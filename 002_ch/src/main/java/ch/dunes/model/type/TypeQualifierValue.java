package ch.dunes.model.type;

import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.Serializable;

/**
 * A qualifier set on a presentation element or parameter (e.g. mandatory, default value):
 * written as &lt;qualifier name='..' type='..'&gt;&lt;![CDATA[value]]&gt;&lt;/qualifier&gt;.
 */
public class TypeQualifierValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String type;
	public String value;


	public TypeQualifierValue(String name, String type, String value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}


	public void appendXml(StringBuffer buffer)
	{
		buffer.append("<qualifier name='").append(name).append("' type='").append(type).append("'>");
		if (value != null)
		{
			XmlEncodingHelper.appendValidCDATA(buffer, value);
		}
		buffer.append("</qualifier>\n");
	}
}
