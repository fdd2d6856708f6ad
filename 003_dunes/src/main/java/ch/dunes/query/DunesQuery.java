package ch.dunes.query;

import java.io.Serializable;

/**
 * A query: its element (an expression, or a filter string for a directory) and an optional
 * maximum result count (-1 or 0: no limit).
 */
public class DunesQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object queryElement;
	private final int maxResultCount;

	public DunesQuery(Object queryElement)
	{
		this(queryElement, -1);
	}

	public DunesQuery(Object queryElement, int maxResultCount)
	{
		this.queryElement = queryElement;
		this.maxResultCount = maxResultCount;
	}

	public Object getQueryElement()
	{
		return queryElement;
	}

	public int getMaxResultCount()
	{
		return maxResultCount;
	}
}
