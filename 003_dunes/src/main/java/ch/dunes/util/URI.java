package ch.dunes.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URI of a model object: dunes://&lt;object type&gt;/&lt;id&gt;, the id URL-encoded (UTF-8).
 */
public class URI implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String PREFIX = "dunes://";

	private final String dunesObjectName;
	private final String id;


	public URI(String uri) throws MalformedURIException
	{
		int slash = (uri == null || !uri.startsWith(PREFIX)) ? -1 : uri.indexOf('/', PREFIX.length());
		if (slash <= PREFIX.length())
		{
			throw new MalformedURIException("Not a dunes URI: " + uri);
		}
		dunesObjectName = uri.substring(PREFIX.length(), slash);
		try
		{
			id = URLDecoder.decode(uri.substring(slash + 1), "UTF-8");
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
			return PREFIX + dunesObjectName + "/" + (id == null ? "" : URLEncoder.encode(id, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
