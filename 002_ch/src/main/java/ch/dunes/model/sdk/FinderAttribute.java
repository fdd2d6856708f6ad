package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * An attribute a plug-in type declares.
 */
public class FinderAttribute implements Serializable
{
	private static final long serialVersionUID = 1L;
}
