package ch.dunes.model.tagging;

import ch.dunes.util.URI;

/**
 * A command on one object, named by its URI.
 */
public interface IObjectCommand
{
	URI getObjectUri();
}
