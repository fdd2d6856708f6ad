package ch.dunes.model.dunes;

/**
 * A schedule: fires every hour, day, week or month at the time given by the pattern, in the
 * given time zone (the server's when null).
 */
public class PolicyItemSchedule extends PolicyItem
{
	private static final long serialVersionUID = 1L;

	public static final int MODE_HOUR = 0;
	public static final int MODE_DAY = 1;
	public static final int MODE_WEEK = 2;
	public static final int MODE_MONTH = 3;

	private static final String[] MODE_NAMES = { "hour", "day", "week", "month" };

	public int mode;
	public String pattern;
	public String timezoneID;


	public PolicyItemSchedule(String tag)
	{
		super(tag);
	}


	/**
	 * The mode as written in XML: hour, day, week or month.
	 */
	public String getModeForXml()
	{
		return MODE_NAMES[mode];
	}


	public String getPattern()
	{
		return pattern;
	}


	public String getTimezoneID()
	{
		return timezoneID;
	}
}
