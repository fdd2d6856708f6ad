/*
 * Counts requests per key, normally an IP address, inside a sliding 60-second window and reports
 * when a key has made more than five. isRateLimitExceeded records the current second under the
 * key. checkIpRequests then drops stamps older than the window and compares what remains to the
 * limit. A daemon thread started by the constructor sweeps the map every hour, so keys that stop
 * sending requests do not stay forever. The map and its lists are concurrent collections because
 * callers and the sweeper use them at the same time.
 */
package com.calvitra.filter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RateLimiter {
    /**
     * The limit counts as exceeded only when more than this many stamps remain, so the sixth
     * request within one window is the first to report true.
     */
    protected static final int MAX_REQUESTS = 5;
    protected static final long TIME_INTERVAL_IN_SECONDS = 60;
    protected static final long CLEANUP_INTERVAL_IN_SECONDS = 3_600;

    /**
     * Maps each key to the whole-second timestamps of its recent requests, in arrival order.
     */
    private Map<String, CopyOnWriteArrayList<Long>> requestCounts;

    public RateLimiter() {
        // Each instance starts its own sweeper thread. The thread only reads requestCounts after
        // its first hourly sleep.
        this.startCleanupTask();
        this.requestCounts = new ConcurrentHashMap<>();
    }

    /**
     * Replaces the map wholesale; stamps recorded in the old map are no longer seen by the checks
     * or by the sweeper.
     */
    public void setRequestCounts(ConcurrentMap<String, CopyOnWriteArrayList<Long>> requestCounts) {
        this.requestCounts = requestCounts;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RateLimiter.class);

    /**
     * Checks if the rate limit for the given IP address is exceeded.
     *
     * This method tracks request timestamps for each IP address and performs the following:
     * - Records the current request timestamp for the IP.
     * - Checks whether the IP address has exceeded the allowed number of requests within the configured time window.
     *
     * @param ipAddress The IP address to check for rate limits.
     * @return {@code true} if the rate limit is exceeded; {@code false} otherwise.
     */
    public boolean isRateLimitExceeded(String ipAddress) {
        long currentTimeInSeconds = System.currentTimeMillis() / 1000;

        // compute makes create-or-append atomic for this key, so two first requests from one key
        // cannot each create a separate list.
        this.requestCounts.compute(ipAddress, (key, existingTimestamps) -> {
            if (existingTimestamps == null) {
                CopyOnWriteArrayList<Long> newTimestamps = new CopyOnWriteArrayList<>();
                newTimestamps.add(currentTimeInSeconds);
                return newTimestamps;
            } else {
                existingTimestamps.add(currentTimeInSeconds);
                return existingTimestamps;
            }
        });

        // The stamp just recorded is included in the count.
        return this.checkIpRequests(ipAddress);
    }

    /**
     * Checks if the given IP address has exceeded the allowed number of requests.
     *
     * @param ipAddress The IP address to check.
     * @return {@code true} if the IP has exceeded the allowed number of requests; {@code false} otherwise.
     */
    protected boolean checkIpRequests(String ipAddress) {
        List<Long> timestamps = this.requestCounts.get(ipAddress);

        if (timestamps == null) {
            return false;
        }

        // A stamp survives while it is within 60 seconds of now. For example, one taken at second
        // 100 is kept through second 160 and dropped from second 161.
        timestamps.removeIf(timestamp -> timestamp + TIME_INTERVAL_IN_SECONDS < System.currentTimeMillis() / 1000);
        return timestamps.size() > MAX_REQUESTS;
    }

    /**
     * Starts a background thread that periodically cleans up expired request timestamps
     * and IP address entries from the {@link #requestCounts} map.
     *
     * <p>This method initializes and starts a daemon thread that runs in the background.
     * The thread performs the following actions at regular intervals:</p>
     *
     * <ul>
     *   <li>Sleeps for a predefined amount of time ({@link #CLEANUP_INTERVAL_IN_SECONDS} in milliseconds) between cleanup operations.</li>
     *   <li>Calls {@link #cleanupExpiredEntries()} to remove stale timestamps from the {@link #requestCounts} map.</li>
     * </ul>
     *
     * <p>The purpose of this task is to ensure that entries in the {@link #requestCounts} map are not retained indefinitely.
     * It prevents excessive memory usage and removes unnecessary IP address records, ensuring that only relevant entries are kept.</p>
     *
     * <p>The thread is marked as a daemon thread, which means it will not prevent the JVM from shutting down.</p>
     *
     * @see #cleanupExpiredEntries() for more details on the cleanup logic.
     */
    protected void startCleanupTask() {
        Thread cleanupThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(CLEANUP_INTERVAL_IN_SECONDS * 1_000);
                    this.cleanupExpiredEntries();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the loop; this is the only way the
                    // thread stops before the JVM exits.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });

        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    /**
     * Removes expired request timestamps from the {@link #requestCounts} map.
     *
     * For each IP address in the {@link #requestCounts} map, this method:
     * - Removes timestamps that have exceeded the allowed time window (TIME_INTERVAL_IN_SECONDS).
     * - Logs the removal of expired timestamps.
     * - If no timestamps remain for an IP address, the entry for that IP is removed from the map.
     *
     * This method helps prevent the {@link #requestCounts} map from holding stale request data,
     * ensuring memory is efficiently used and old request records are cleared.
     */
    protected void cleanupExpiredEntries() {
        // Read once, so every stamp in this sweep is judged against the same second.
        long currentTimeInSeconds = System.currentTimeMillis() / 1000;

        this.requestCounts.forEach((ipAddress, timestamps) -> {
            timestamps.removeIf(timestamp -> {
                boolean isExpired = timestamp + TIME_INTERVAL_IN_SECONDS < currentTimeInSeconds;

                if (isExpired) {
                    LOGGER.debug("Removing request timestamp - {} for IP - {}", timestamp, ipAddress);
                }

                return isExpired;
            });

            if (timestamps.isEmpty()) {
                LOGGER.debug("Removing IP - {} due to an empty list of request timestamps", ipAddress);
                // The default ConcurrentHashMap allows removing the current key during forEach.
                this.requestCounts.computeIfPresent(ipAddress, (key, current) -> current.isEmpty() ? null : current);
            }
        });

        // A second pass removes any list that became empty after the loop had visited its key.
        this.requestCounts.keySet()
                .forEach(key -> this.requestCounts.computeIfPresent(key, (k, current) -> current.isEmpty() ? null : current));
    }
}
