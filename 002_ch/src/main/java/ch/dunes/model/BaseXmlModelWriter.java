package ch.dunes.model;

/**
 * Writes a model object as an XML document: the XML declaration, then the object's element
 * from appendXmlContent.
 */
public abstract class BaseXmlModelWriter implements XmlModelWriter
{
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";


	protected abstract StringBuilder appendXmlContent(StringBuilder builder, Object obj);


	public static StringBuilder appendXmlHeader(StringBuilder builder)
	{
		return builder.append(XML_HEADER);
	}


	@Override
	public String writeAsXml(Object obj)
	{
		StringBuilder builder = new StringBuilder();
		appendXmlHeader(builder);
		appendXmlContent(builder, obj);
		return builder.toString();
	}
}
