package ch.dunes.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeHelper
{
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";


	private TimeHelper()
	{
	}


	/**
	 * Date as text in the form yyyy-MM-dd'T'HH:mm:ss.SSSZ, e.g. 2014-03-01T10:15:30.000+0100.
	 */
	public static String stringFromDate(Date date)
	{
		return new SimpleDateFormat(DATE_PATTERN).format(date);
	}


	/**
	 * Reads back a date written by stringFromDate.
	 */
	public static Date dateFromString(String text) throws ParseException
	{
		return new SimpleDateFormat(DATE_PATTERN).parse(text);
	}


	/**
	 * Duration for humans, e.g. 3723004 ms gives "1h 2min 3s" ("1h 2min 3s 4ms" with millis).
	 * Compact gives "01:02:03" ("01:02:03.004" with millis).
	 */
	public static String formatDuration(long durationMillis, boolean withMillis, boolean compact)
	{
		long hours = durationMillis / 3600000L;
		long minutes = (durationMillis / 60000L) % 60;
		long seconds = (durationMillis / 1000L) % 60;
		long millis = durationMillis % 1000;
		if (compact)
		{
			String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			return withMillis ? text + String.format(".%03d", millis) : text;
		}
		StringBuilder builder = new StringBuilder();
		if (hours > 0)
		{
			builder.append(hours).append("h ");
		}
		if (hours > 0 || minutes > 0)
		{
			builder.append(minutes).append("min ");
		}
		builder.append(seconds).append('s');
		if (withMillis)
		{
			builder.append(' ').append(millis).append("ms");
		}
		return builder.toString();
	}
}
