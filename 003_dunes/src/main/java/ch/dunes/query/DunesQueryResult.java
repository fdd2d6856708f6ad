package ch.dunes.query;

import java.io.Serializable;
import java.util.List;

/**
 * One page of query results with the total number of matches (-1 when unknown) and the maximum
 * count the page was limited to (0 or less: no limit).
 */
public class DunesQueryResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List elements;
	private final long totalCount;
	private final int maxResultCount;

	public DunesQueryResult(List elements, long totalCount)
	{
		this(elements, totalCount, 0);
	}

	public DunesQueryResult(List elements, long totalCount, int maxResultCount)
	{
		this.elements = elements;
		this.totalCount = totalCount;
		this.maxResultCount = maxResultCount;
	}

	public List getElements()
	{
		return elements;
	}

	public long getTotalCount()
	{
		return totalCount;
	}

	public int getMaxResultCount()
	{
		return maxResultCount;
	}
}
