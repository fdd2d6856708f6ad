/*
 * Checks that XmlVersionHistoryWriter turns a VersionHistory into XML by parsing its output with
 * Xml and reading values back by XPath. Both tests use the same two-item history. The boolean
 * argument decides whether each item's content is written as Base64 text or left empty with only
 * its initialized flag.
 */
package ch.dunes.model.dunes.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.model.Xml;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;

import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

class XmlVersionHistoryWriterTest
{
	private static VersionHistory sampleHistory()
	{
		VersionHistory history = new VersionHistory();
		for (int i = 1; i <= 2; i++)
		{
			VersionHistoryItem item = new VersionHistoryItem();
			item.version = "1.0." + i;
			// The dates differ by one millisecond per item, so the two items differ in every
			// field.
			item.date = new Date(1400000000000L + i);
			item.username = "admin";
			// The angle brackets check that markup in a comment is escaped and reads back
			// unchanged.
			item.comment = "change <" + i + ">";
			item.setContent("<script>v" + i + "</script>");
			history.items.add(item);
		}
		history.setLastContentSignature(new byte[] { 1, 2, 3 });
		return history;
	}


	@Test
	void writesItemsWithContentAndSignature() throws Exception
	{
		Xml xml = new Xml(new XmlVersionHistoryWriter().getXmlContentFromVersionHistory(sampleHistory(), true));

		assertEquals(2, xml.count("/items/item"));
		assertEquals("1.0.2", xml.get("/items/item[2]/ver"));
		assertEquals("admin", xml.get("/items/item[1]/user"));
		assertEquals("change <1>", xml.get("/items/item[1]/cm"));
		assertEquals("true", xml.get("/items/item[1]/content/@initialized"));
		// Content is written as Base64 of its UTF-8 bytes, so it is decoded before it is compared
		// with the script set on item 1.
		assertEquals("<script>v1</script>", new String(Base64.decodeBase64(xml.get("/items/item[1]/content")), "UTF-8"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Base64.decodeBase64(xml.get("/items/last-content-signature")));
	}


	@Test
	void withoutContentOnlyTheFlagIsWritten() throws Exception
	{
		Xml xml = new Xml(new XmlVersionHistoryWriter().getXmlContentFromVersionHistory(sampleHistory(), false));

		assertEquals("true", xml.get("/items/item[1]/content/@initialized"));
		// With false, the content element is still written, but it holds no text.
		assertEquals("", xml.get("/items/item[1]/content"));
	}
}
