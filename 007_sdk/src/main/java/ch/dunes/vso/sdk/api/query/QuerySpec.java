package ch.dunes.vso.sdk.api.query;

import java.io.Serializable;

/**
 * Query options passed along with a finder call (handed through to the plug-in as is).
 */
public class QuerySpec implements Serializable
{
	private static final long serialVersionUID = 1L;
}
