package ch.dunes.model.client;

import java.io.Serializable;
import java.util.Date;

/**
 * Criteria for fetching log events; null criteria do not filter. The fetch limit caps the events
 * returned (zero or less: the server's hard limit).
 */
public class LogQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String originatorId;
	private int minSeverity;
	private Date from;
	private Date to;
	private int fetchLimit;

	public String getOriginatorId()
	{
		return originatorId;
	}

	public void setOriginatorId(String originatorId)
	{
		this.originatorId = originatorId;
	}

	public int getMinSeverity()
	{
		return minSeverity;
	}

	public void setMinSeverity(int minSeverity)
	{
		this.minSeverity = minSeverity;
	}

	public Date getFrom()
	{
		return from;
	}

	public Date getTo()
	{
		return to;
	}

	public int getFetchLimit()
	{
		return fetchLimit;
	}

	public void setFetchLimit(int fetchLimit)
	{
		this.fetchLimit = fetchLimit;
	}
}
