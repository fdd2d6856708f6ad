/*
 * Holds one logged server event as plain data: severity, time stamp, short and long text, and the
 * URI, user name, id and type of whatever raised it. Each field is read and written only through
 * its own accessor, with no checks, so any field stays null or zero until its setter runs.
 */
package ch.dunes.model.dunes;

import java.util.Date;

/**
 * A logged event of the server, with its originator (object URI, id, type, user).
 */
public class LogEvent extends DunesObject
{
	private static final long serialVersionUID = 1L;

	private int severity;
	private Date logTimeStamp;
	private String shortDescription;
	private String longDescription;
	private String originatorUri;
	private String originatorUserName;
	private String originatorId;
	private String originatorType;


	/**
	 * Only the id is set here; severity starts at zero and every other field starts null.
	 */
	public LogEvent(String id)
	{
		super(id);
	}


	@Override
	public String getName()
	{
		// The short description doubles as the object's name, so an event without one has a null
		// name.
		return shortDescription;
	}


	@Override
	public String getDunesObjectName()
	{
		return "LogEvent";
	}


	public int getSeverity()
	{
		return severity;
	}


	public void setSeverity(int value)
	{
		severity = value;
	}


	public Date getLogTimeStamp()
	{
		return logTimeStamp;
	}


	public void setLogTimeStamp(Date value)
	{
		logTimeStamp = value;
	}


	public String getShortDescription()
	{
		return shortDescription;
	}


	public void setShortDescription(String value)
	{
		shortDescription = value;
	}


	public String getLongDescription()
	{
		return longDescription;
	}


	public void setLongDescription(String value)
	{
		longDescription = value;
	}


	public String getOriginatorUri()
	{
		return originatorUri;
	}


	public void setOriginatorUri(String value)
	{
		originatorUri = value;
	}


	public String getOriginatorUserName()
	{
		return originatorUserName;
	}


	public void setOriginatorUserName(String value)
	{
		originatorUserName = value;
	}


	public String getOriginatorId()
	{
		return originatorId;
	}


	public void setOriginatorId(String value)
	{
		originatorId = value;
	}


	public String getOriginatorType()
	{
		return originatorType;
	}


	public void setOriginatorType(String value)
	{
		originatorType = value;
	}
}
