package ch.dunes.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Thread utilities.
 */
public class ThreadHelper
{
    /**
     * Sleeps a random time between 0 and maxMillis; zero or less returns at once.
     */
    public static void randomSleep(long maxMillis) throws InterruptedException
    {
	if (maxMillis > 0) {
	    Thread.sleep(ThreadLocalRandom.current().nextLong(maxMillis + 1));
	}
    }
}
