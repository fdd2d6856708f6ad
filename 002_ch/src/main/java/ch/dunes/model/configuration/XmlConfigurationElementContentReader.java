/*
 * Parses the XML string with DOCTYPE declarations refused and entity expansion off, then copies
 * the root's version, display-name and description into the element. It rebuilds the attribute
 * list from the att elements. Values marked encoded='y' are Unicode-decoded, and every value then
 * goes through decryptSensitiveValues. Any parse failure is rethrown as IllegalArgumentException.
 */
package ch.dunes.model.configuration;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.workflow.WorkflowTokenHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML of XmlConfigurationElementContentWriter back into a configuration element:
 * display name, description, version and attributes (values Unicode-decoded and, when
 * encrypted, decrypted).
 */
public class XmlConfigurationElementContentReader
{
	public void fillConfigurationElement(ConfigurationElement element, String xml)
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document holding a DOCTYPE fails to parse and so becomes the
			// IllegalArgumentException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Not a configuration element: " + e.getMessage(), e);
		}
		// Without a version attribute, the element keeps its current version.
		if (root.hasAttribute("version"))
		{
			element.setVersion(root.getAttribute("version"));
		}
		Element displayName = child(root, "display-name");
		if (displayName != null)
		{
			element.setName(displayName.getTextContent());
		}
		Element description = child(root, "description");
		if (description != null)
		{
			element.setDescription(description.getTextContent());
		}
		List<Attribute> attributes = new ArrayList<Attribute>();
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList atts = root.getElementsByTagName("att");
		for (int i = 0; i < atts.getLength(); i++)
		{
			attributes.add(readAttribute((Element) atts.item(i)));
		}
		// Replaces the element's list even when it is empty.
		element.setAttributes(attributes);
	}


	private static Attribute readAttribute(Element att)
	{
		// Stays null without a value element, and fetchValue then returns null.
		String value = null;
		Element valueElement = child(att, "value");
		if (valueElement != null)
		{
			value = valueElement.getTextContent();
			// Only exactly "y" means encoded; a missing attribute leaves the text as written.
			if ("y".equals(valueElement.getAttribute("encoded")))
			{
				try
				{
					value = UnicodeHelper.decodeString(value);
				}
				catch (IOException e)
				{
					throw new IllegalArgumentException("Bad encoded value of attribute " + att.getAttribute("name"), e);
				}
			}
			value = WorkflowTokenHelper.decryptSensitiveValues(value);
		}
		Attribute attribute = new Attribute(att.getAttribute("name"), att.getAttribute("type"), value);
		// Only "true", in any case, sets read-only; a missing attribute gives false.
		attribute.readOnly = Boolean.parseBoolean(att.getAttribute("read-only"));
		Element description = child(att, "description");
		if (description != null)
		{
			attribute.description = description.getTextContent();
		}
		return attribute;
	}


	/** first child element with this name (direct children only) */
	private static Element child(Element parent, String name)
	{
		// Text and comment nodes are skipped, and the first match wins.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && name.equals(node.getNodeName()))
			{
				return (Element) node;
			}
		}
		return null;
	}
}
