package ch.dunes.model;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.URI;

public final class URIGenerator
{
	private URIGenerator()
	{
	}


	public static URI toUri(String type, String id)
	{
		return new URI(type, id);
	}


	/**
	 * URI of a model object, typed by its object name (e.g. dunes://service.dunes.ch/Policy?id=&lt;id&gt;).
	 */
	public static URI toUri(DunesObject object)
	{
		return toUri(object.getDunesObjectName(), object.getId());
	}
}
