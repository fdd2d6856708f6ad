package ch.dunes.util.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX reader base: subclasses get the document start/end and each element start/end by its
 * qualified name; text arrives through characters().
 */
public abstract class BasicXmlReader extends DefaultHandler
{
	protected abstract void preProcessDocument() throws SAXException;

	protected abstract void postProcessDocument() throws SAXException;

	protected abstract void processStartElement(String elementName, Attributes attributes) throws SAXException;

	protected abstract void processEndElement(String elementName) throws SAXException;


	/**
	 * Parses the XML text; a parse failure is thrown as IllegalArgumentException.
	 */
	public void parseWithContent(String xml)
	{
		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), this);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot parse XML: " + e.getMessage(), e);
		}
	}


	@Override
	public void startDocument() throws SAXException
	{
		preProcessDocument();
	}


	@Override
	public void endDocument() throws SAXException
	{
		postProcessDocument();
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		processStartElement(qName, attributes);
	}


	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		processEndElement(qName);
	}
}
