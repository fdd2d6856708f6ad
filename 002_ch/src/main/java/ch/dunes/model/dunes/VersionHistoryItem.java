package ch.dunes.model.dunes;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * One saved version of an object: version, date, user, comment and (once loaded) the content
 * of that version.
 */
public class VersionHistoryItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public String version;
	public Date date;
	public String username;
	public String comment;
	private String content;
	private boolean contentInitialized;


	public String getVersion()
	{
		return version;
	}


	public Date getDate()
	{
		return date;
	}


	public String getUsername()
	{
		return username;
	}


	public String getComment()
	{
		return comment;
	}


	public String getContent()
	{
		return content;
	}


	public void setContent(String value)
	{
		content = value;
		contentInitialized = true;
	}


	public boolean isContentInitialized()
	{
		return contentInitialized;
	}


	void clearContent()
	{
		content = null;
		contentInitialized = false;
	}


	/**
	 * The content as Base64 text (UTF-8 bytes), safe inside an XML element; empty when there is
	 * none.
	 */
	public String writeContent()
	{
		return content == null ? "" : ch.dunes.login.Base64.encode(content.getBytes(UTF8));
	}


	void readContent(String base64)
	{
		setContent(base64.length() == 0 ? null : new String(org.apache.commons.codec.binary.Base64.decodeBase64(base64), UTF8));
	}
}
