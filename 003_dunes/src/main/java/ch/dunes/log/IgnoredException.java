package ch.dunes.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks an exception as deliberately ignored; it is only logged at debug level.
 */
public class IgnoredException
{
	private static final Logger log = LoggerFactory.getLogger(IgnoredException.class);

	public static void ignore(Throwable t)
	{
		log.debug("Ignored exception: " + t, t);
	}
}
