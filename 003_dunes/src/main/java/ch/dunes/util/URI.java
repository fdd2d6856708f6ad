package ch.dunes.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URI of a model object: dunes://service.dunes.ch/&lt;object type&gt;?id=&lt;id&gt;, the id URL-encoded (UTF-8).
 */
public class URI implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String PREFIX = "dunes://service.dunes.ch/";

	private static final String ID = "?id=";

	private final String dunesObjectName;
	private final String id;


	public URI(String uri) throws MalformedURIException
	{
		int idMark = (uri == null || !uri.startsWith(PREFIX)) ? -1 : uri.indexOf(ID, PREFIX.length());
		// -1 covers a missing prefix or a missing "?id="; a mark right at the end of the prefix
		// means an empty object name.
		if (idMark <= PREFIX.length())
		{
			throw new MalformedURIException("Not a dunes URI: " + uri);
		}
		dunesObjectName = uri.substring(PREFIX.length(), idMark);
		try
		{
			id = URLDecoder.decode(uri.substring(idMark + ID.length()), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		catch (IllegalArgumentException e)
		{
			throw new MalformedURIException("Bad id in URI: " + uri);
		}
	}


	public URI(String dunesObjectName, String id)
	{
		this.dunesObjectName = dunesObjectName;
		this.id = id;
	}


	public String getDunesObjectName()
	{
		return dunesObjectName;
	}


	public String getId()
	{
		return id;
	}


	@Override
	public String toString()
	{
		try
		{
			// A null id prints as an empty id, which the string constructor reads back as an empty
			// string, not as null.
			return PREFIX + dunesObjectName + ID + (id == null ? "" : URLEncoder.encode(id, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
