/*
 * Keeps the saved versions of one object, oldest first, with the signature of its last content,
 * and turns the history into XML and back. Item contents load lazily: loadItemsContent fetches
 * each missing one through the factory field, and invalidate drops them all again. The factory
 * field is transient, so after deserialization it is null and must be set again before any load.
 * getXmlContent writes the history through the XML writer with contents included, and
 * newWithXmlContent parses that form back into a new history.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.TimeHelper;

import java.io.Serializable;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The saved versions of one object, oldest first, with the signature of the last content.
 */
public class VersionHistory implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String dunesObjectId;
	public List<VersionHistoryItem> items = new ArrayList<VersionHistoryItem>();
	private byte[] lastContentSignature;
	/** factory item contents are loaded through (set by the factory that loads the history) */
	public transient IDunesObjectFactory factory;


	public void setDunesObjectId(String value)
	{
		dunesObjectId = value;
	}


	public Collection<VersionHistoryItem> getVersionHistoryItems()
	{
		return items;
	}


	public byte[] getLastContentSignature()
	{
		return lastContentSignature;
	}


	public void setLastContentSignature(byte[] value)
	{
		lastContentSignature = value;
	}


	/**
	 * Loads the content of every item that has none yet (needs the factory).
	 */
	public void loadItemsContent()
	{
		for (VersionHistoryItem item : items)
		{
			if (!item.isContentInitialized())
			{
				try
				{
					// Asks the factory for the content by object id and item version; setContent
					// also marks the item loaded, so a second call skips it.
					item.setContent(factory.getVersionHistoryItemContent(dunesObjectId, item.getVersion()));
				}
				catch (RemoteException e)
				{
					// Remote and server failures are wrapped as unchecked errors, so the loop
					// stops at the first failing item and items loaded before it keep their
					// content.
					throw new IllegalStateException("Cannot load content of version " + item.getVersion(), e);
				}
				catch (DunesServerException e)
				{
					throw new IllegalStateException("Cannot load content of version " + item.getVersion(), e);
				}
			}
		}
	}


	/**
	 * Drops the loaded item contents; they are loaded again by loadItemsContent.
	 */
	public void invalidate()
	{
		for (VersionHistoryItem item : items)
		{
			item.clearContent();
		}
	}


	/**
	 * The history as XML, item contents included (see XmlVersionHistoryWriter).
	 */
	public String getXmlContent()
	{
		return new XmlVersionHistoryWriter().getXmlContentFromVersionHistory(this, true);
	}


	/**
	 * Reads a history back from the XML of getXmlContent.
	 */
	public static VersionHistory newWithXmlContent(String xml)
	{
		VersionHistory history = new VersionHistory();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any document carrying a DOCTYPE declaration is refused by the parser.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// Matches item elements at any depth, in document order, so the items keep the order
			// they were written in.
			NodeList itemNodes = root.getElementsByTagName("item");
			for (int i = 0; i < itemNodes.getLength(); i++)
			{
				Element itemElement = (Element) itemNodes.item(i);
				VersionHistoryItem item = new VersionHistoryItem();
				// The content, ver, date, user and cm children are all required; a missing one
				// gives null and a NullPointerException, reported below as not a version history.
				Element content = child(itemElement, "content");
				// Content is read only when initialized is "true"; otherwise the item stays
				// unloaded and loadItemsContent will fetch it later.
				if (Boolean.parseBoolean(content.getAttribute("initialized")))
				{
					item.readContent(content.getTextContent());
				}
				item.version = child(itemElement, "ver").getTextContent();
				item.date = TimeHelper.dateFromString(child(itemElement, "date").getTextContent());
				item.username = child(itemElement, "user").getTextContent();
				item.comment = child(itemElement, "cm").getTextContent();
				history.items.add(item);
			}
			Element signature = child(root, "last-content-signature");
			// The signature element is optional; without it the history keeps a null signature.
			if (signature != null)
			{
				history.lastContentSignature = Base64.decodeBase64(signature.getTextContent());
			}
		}
		catch (Exception e)
		{
			// Every parse or field failure, checked or not, turns into IllegalArgumentException
			// with the cause attached.
			throw new IllegalArgumentException("Not a version history: " + e.getMessage(), e);
		}
		return history;
	}


	private static Element child(Element parent, String name)
	{
		NodeList nodes = parent.getElementsByTagName(name);
		// Returns the first descendant with that name, at any depth, or null when none exists.
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}
}
