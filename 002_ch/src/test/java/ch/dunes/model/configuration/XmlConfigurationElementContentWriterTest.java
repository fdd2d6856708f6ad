/*
 * Tests the configuration element XML writer and reader: a write with secure values encrypted and
 * then read back, the failure when no key is set, a write without values, and a save and reload
 * through an in-memory factory. The key lives in a system property that one test sets and that is
 * cleared after every test.
 */
package ch.dunes.model.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.Attribute;
import ch.dunes.model.Xml;
import ch.dunes.util.EncryptHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class XmlConfigurationElementContentWriterTest
{
	/** keeps the one stored content, as the server would */
	static class StoringFactory implements IConfigurationElementFactory
	{
		ConfigurationElementContent stored;


		public ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement element)
		{
			// Returns a fresh two-level chain on each call, Mail under Library, so getCategoryPath
			// must give "Library/Mail" with the root name first.
			ConfigurationElementCategory root = new ConfigurationElementCategory(this, "c-1");
			root.name = "Library";
			ConfigurationElementCategory mail = new ConfigurationElementCategory(this, "c-2");
			mail.name = "Mail";
			mail.parentCategory = root;
			return mail;
		}


		public ConfigurationElementContent getConfigurationElementContent(ConfigurationElement element)
		{
			return stored;
		}


		public void updateConfigurationElementWithContent(ConfigurationElement element, ConfigurationElementContent content)
		{
			stored = content;
		}
	}


	@AfterEach
	void dropKey()
	{
		// Clears the key after every test so that the key set in one test does not reach
		// encryptingWithoutKeyFailsTheWrite, which needs it unset.
		System.clearProperty(EncryptHelper.KEY_PROPERTY);
	}


	private static ConfigurationElement sampleElement()
	{
		ConfigurationElement element = new ConfigurationElement("ce-1");
		element.setName("Mail server");
		element.setVersion("1.0.0");
		Attribute host = new Attribute("host", "string", "smtp.example.org");
		host.description = "SMTP host";
		// The only SecureString attribute: its value must be encrypted on write, and readOnly must
		// survive the round trip.
		Attribute password = new Attribute("password", "SecureString", "s3cret");
		password.readOnly = true;
		element.setAttributes(new ArrayList<Attribute>(Arrays.asList(host, password, new Attribute("port", "number", "25"))));
		return element;
	}


	@Test
	void writesElementWithSecureValuesEncryptedAndReadsItBack() throws Exception
	{
		// Set before writing, because the password cannot be encrypted without this key.
		System.setProperty(EncryptHelper.KEY_PROPERTY, "test-key");

		String written = new XmlConfigurationElementContentWriter(true, true).writeAsXml(sampleElement());

		Xml xml = new Xml(written);
		assertEquals("ce-1", xml.get("/config-element/@id"));
		assertEquals("1.0.0", xml.get("/config-element/@version"));
		assertEquals("Mail server", xml.get("/config-element/display-name"));
		assertEquals("smtp.example.org", xml.get("/config-element/atts/att[@name='host']/value"));
		assertEquals("SMTP host", xml.get("/config-element/atts/att[@name='host']/description"));
		assertEquals("true", xml.get("/config-element/atts/att[@name='password']/@read-only"));
		// Only the ENC( prefix is checked; the next line makes sure the plain password appears
		// nowhere in the output.
		assertTrue(xml.get("/config-element/atts/att[@name='password']/value").startsWith("ENC("));
		assertFalse(written.contains("s3cret"));

		ConfigurationElement read = new ConfigurationElement("ce-1");
		// Reading back has to decrypt with the same key, which is still set at this point.
		new XmlConfigurationElementContentReader().fillConfigurationElement(read, written);
		assertEquals("Mail server", read.getName());
		assertEquals("s3cret", read.getAttributeWithKey("password").getStringValue());
		assertTrue(read.getAttributeWithKey("password").isReadOnly());
		// The number written as "25" comes back as the Double 25.0, not as text.
		assertEquals(25.0, read.get("port"));
		assertEquals("SMTP host", read.getAttributeWithKey("host").getDescription());
	}


	@Test
	void encryptingWithoutKeyFailsTheWrite()
	{
		// No key is set here, so the write must throw, and the message has to name the attribute
		// that could not be encrypted.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new XmlConfigurationElementContentWriter(true, true).writeAsXml(sampleElement()));
		assertTrue(e.getMessage().contains("password"), e.getMessage());
	}


	@Test
	void withoutValuesOnlyNamesAndTypesAreWritten() throws Exception
	{
		// The one-argument writer with false writes every att element without a value child, as
		// the two counts below check.
		Xml xml = new Xml(new XmlConfigurationElementContentWriter(false).writeAsXml(sampleElement()));

		assertEquals(3, xml.count("/config-element/atts/att"));
		assertEquals(0, xml.count("/config-element/atts/att/value"));
	}


	@Test
	void savedContentLoadsBackThroughTheFactory() throws Exception
	{
		StoringFactory factory = new StoringFactory();
		ConfigurationElement element = new ConfigurationElement(factory, "ce-1");
		// Content is set up before the name and attributes, and saveContent then passes it to
		// updateConfigurationElementWithContent, the only place where the factory stores it.
		element.initContent();
		element.setName("Mail server");
		element.setAttributes(sampleElement().getAttributes());
		element.saveContent();

		// A second element that shares only the factory, so everything asserted below has to come
		// from the stored content.
		ConfigurationElement loaded = new ConfigurationElement(factory, "ce-1");
		assertEquals(3, loaded.getAttributes().size());
		assertEquals("Mail server", loaded.getName());
		assertEquals("s3cret", loaded.getAttributeWithKey("password").getStringValue());
		assertNull(loaded.getAttributeWithKey("missing"));
		assertEquals("Library/Mail", loaded.getCategoryPath());
	}
}
