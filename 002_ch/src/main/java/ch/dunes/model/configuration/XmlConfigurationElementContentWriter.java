/*
 * Turns a ConfigurationElement into XML: a config-element root with optional id and version
 * attributes, display-name and description elements, and an atts block with one att element per
 * attribute. The constructor's two flags decide whether attribute values are written at all and
 * whether each value first passes through WorkflowTokenHelper.encryptSensitiveValues. A value that
 * has special characters is encoded with UnicodeHelper and marked encoded='y', and text content
 * goes into CDATA through XmlEncodingHelper. main builds a sample element with three attributes
 * and prints its XML.
 */
package ch.dunes.model.configuration;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.WorkflowTokenHelper;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlConfigurationElementContentWriter extends BaseXmlModelWriter
{

	/** log for this class */
	private static Logger log = LoggerFactory.getLogger(XmlConfigurationElementContentReader.class);

	/**
	 * When false, each att element carries only name, type, read-only flag and description, with
	 * no value child.
	 */
	private final boolean writeValues;
	private final boolean encryptSensitives;


	/**
	 * constructor, sensitive values are not encrypted
	 */
	public XmlConfigurationElementContentWriter(boolean writeValues)
	{
		this(writeValues, false);
	}


	/**
	 * constructor with params
	 * @param writeValues
	 * @param encryptSensitives
	 */
	public XmlConfigurationElementContentWriter(boolean writeValues, boolean encryptSensitives)
	{
		this.writeValues = writeValues;
		this.encryptSensitives = encryptSensitives;
	}


	@Override
	protected StringBuilder appendXmlContent(StringBuilder builder, Object obj)
	{
		ConfigurationElement elt = (ConfigurationElement) obj;
		// Holds the element's monitor, the same one its synchronized getAttributes uses, while
		// content is loaded and attributes are read.
		synchronized (elt)
		{
			// Ensures content is fetched and the attribute list is non-null before it is read
			// below.
			elt.loadContent();
			builder.append("<config-element ");
			if (elt.getId() != null)
			{
				builder.append("id=\"").append(elt.getId()).append("\" ");
			}
			if (elt.getVersion() != null)
			{
				builder.append(" version=\"").append(elt.getVersion()).append("\" ");
			}
			builder.append(">\n");
			appendDisplayName(builder, elt.getName());
			appendDescription(builder, elt.getDescription());
			builder.append("<atts>\n");

			// An empty attribute list still produces an empty atts element.
			if (elt.getAttributes() != null && elt.getAttributes().size() > 0)
			{
				for (Attribute att : elt.getAttributes())
				{
					appendAttribute(builder, att);
				}
			}

			builder.append("</atts>\n");
			builder.append("</config-element>\n");
		}
		return builder;

	}


	private void appendAttribute(StringBuilder builder, Attribute att)
	{
		builder.append("<att ");
		builder.append("name='").append(att.getName()).append("' ");
		builder.append("type='").append(att.getTypeAsString()).append("' ");
		builder.append("read-only='").append(att.isReadOnly()).append("' ");
		builder.append(">");
		// Nothing is written when values are off, the value is null, or it is the literal text
		// "null", so those cases all give an att element with no value child.
		if ((writeValues) && (att.getStringValue() != null) && (!att.getStringValue().equals("null")))
		{
			String val = att.getStringValue();

			if (encryptSensitives)
			{
				try
				{
					val = WorkflowTokenHelper.encryptSensitiveValues(att.getType(), val);
				}
				catch (ConvertorException e)
				{
					// A conversion failure is rethrown unchecked and stops the whole
					// serialization.
					throw new RuntimeException("cannot convert value of " + att.getName() + " to decrypt it", e);
				}
			}

			// manage special (unicode) chars
			boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
			// The encoded flag is written into the value element so the stored text can be told
			// apart from plain text when it is read back.
			if (encoded)
			{
				val = UnicodeHelper.encodeString(val);
			}

			builder.append("<value encoded='").append(encoded ? 'y' : 'n').append("'>");
			XmlEncodingHelper.appendValidCDATA(builder, val);  // we can safely remove the invalid XML chars as they are encoded in any case
			builder.append("</value>\n");
		}
		if (att.getDescription() != null)
		{
			appendDescription(builder, att.getDescription());
		}
		builder.append("</att>\n");
	}


	private void appendDescription(StringBuilder builder, String text)
	{
		// Null or empty text writes nothing, so no empty element appears.
		if ((text != null) && (text.length() > 0))
		{
			builder.append("<description>");
			XmlEncodingHelper.appendValidCDATA(builder, text);
			builder.append("</description>\n");
		}
	}


	private void appendDisplayName(StringBuilder builder, String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			builder.append("<display-name>");
			XmlEncodingHelper.appendValidCDATA(builder, text);
			builder.append("</display-name>\n");
		}
	}


	public static void main(String[] args)
	{
		try
		{
			// A null id makes the writer leave out the id attribute; the three attributes are set
			// directly instead of being parsed from content.
			ConfigurationElement cfgElt = new ConfigurationElement(null);
			List<Attribute> atts = new ArrayList<Attribute>();
			Attribute att = null;

			att = new Attribute("att1", "string", "blabla");
			atts.add(att);

			att = new Attribute("att2", "boolean", "true");
			atts.add(att);

			att = new Attribute("att3", "number", "12");
			atts.add(att);

			cfgElt.setAttributes(atts);

			XmlConfigurationElementContentWriter writer = new XmlConfigurationElementContentWriter(true);
			String xmlString = writer.writeAsXml(cfgElt);
			System.out.println(xmlString);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

}
