/*
 * Turns an object into XML text; BaseXmlModelWriter adds the declaration.
 */
package ch.dunes.model;

public interface XmlModelWriter
{
	String writeAsXml(Object obj);
}
