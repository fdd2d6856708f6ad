package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * An event a plug-in type declares.
 */
public class FinderEvent implements Serializable
{
	private static final long serialVersionUID = 1L;
}
