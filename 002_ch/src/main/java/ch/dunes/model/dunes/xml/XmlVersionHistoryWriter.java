/*
 * Serializes a version history as an <items> list. Each history entry becomes one <item> holding
 * its content, version, date, user and comment, and the last content signature follows in Base64
 * when one is set. includeContent decides whether each item's content body is written, while the
 * initialized flag is written either way.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.login.Base64;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.util.Collection;

public class XmlVersionHistoryWriter extends BaseXmlModelWriter {

	public String getXmlContentFromVersionHistory(VersionHistory versionHistory,
			boolean includeContent) {
		StringBuilder builder = new StringBuilder();
		appendXmlHeader(builder);

		appendContent(builder, versionHistory, includeContent);
		return builder.toString();
	}

	public StringBuilder appendXmlContentFromVersionHistoryItem(StringBuilder builder, VersionHistoryItem versionHistoryItem, boolean includeContent) {
		builder.append("<item>");
		
		// The initialized attribute is always written, so <content> is present but empty when
		// includeContent is false.
		builder.append("<content initialized=\"").append(versionHistoryItem.isContentInitialized()).append("\">");
		if(includeContent) {
			builder.append(versionHistoryItem.writeContent()); 
		}
		builder.append("</content>");
		builder.append("<ver>").append(versionHistoryItem.getVersion()).append("</ver>");
		// The date is formatted by TimeHelper.stringFromDate and version and user are appended as
		// plain text, while the comment goes into CDATA.
		builder.append("<date>").append(TimeHelper.stringFromDate(versionHistoryItem.getDate())).append("</date>");
		builder.append("<user>").append(versionHistoryItem.getUsername()).append("</user>");
		builder.append("<cm>");
		XmlEncodingHelper.appendValidCDATA(builder, versionHistoryItem.getComment());
		builder.append("</cm>");
		builder.append("</item>");
		return builder;
	}

	/**
	 * Appends without a header, and item content is always included.
	 */
	@Override
	public StringBuilder appendXmlContent(StringBuilder builder, Object obj) {
		VersionHistory versionHistory = (VersionHistory)obj;
		return appendContent(builder, versionHistory, true);
	}

	public StringBuilder appendContent(StringBuilder builder, VersionHistory versionHistory, boolean includeContent) {
		Collection<VersionHistoryItem> items = versionHistory.getVersionHistoryItems();

		builder.append("<items>");
		for (VersionHistoryItem item : items) {
			appendXmlContentFromVersionHistoryItem(builder, item, includeContent);
		}
		if (versionHistory.getLastContentSignature()!= null) {
			builder.append("<last-content-signature>").append(Base64.encode(versionHistory.getLastContentSignature())).append("</last-content-signature>");
		}
		builder.append("</items>");

		return builder;
	}
}
