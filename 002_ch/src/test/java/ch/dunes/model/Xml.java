/*
 * Parses the XML once in the constructor and keeps the DOM. get returns the string value of an
 * XPath expression, which is empty when nothing matches. count returns how many nodes a node-set
 * expression selects.
 */
package ch.dunes.model;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Test helper: parses written XML (so it must be well formed) and reads it by XPath.
 */
public final class Xml
{
	private final Document document;


	public Xml(String xml) throws Exception
	{
		// Malformed XML throws here, so a test fails before any of its assertions run.
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}


	public String get(String xpath) throws Exception
	{
		return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
	}


	public int count(String xpath) throws Exception
	{
		return ((NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET)).getLength();
	}
}
