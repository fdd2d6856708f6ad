package ch.dunes.model.client;

import ch.dunes.model.dunes.LogEvent;

import java.io.Serializable;
import java.util.List;

/**
 * One page of log events and the number of all events matching the query.
 */
public class LogQueryResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<LogEvent> elements;
	private long totalCount;

	public List<LogEvent> getElements()
	{
		return elements;
	}

	public void setElements(List<LogEvent> elements)
	{
		this.elements = elements;
	}

	public long getTotalCount()
	{
		return totalCount;
	}

	public void setTotalCount(long totalCount)
	{
		this.totalCount = totalCount;
	}
}
