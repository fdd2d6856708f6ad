package com.vmware.o11n.controlcenter.auth.failurehandling;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @note this is an in-memory impl. in a serious solution it should be stored on shared data storage - eg. database.
 */
public class AuthFailuresTrackerImpl implements AuthFailuresTracker {

    /**
     * Delay bounds in milliseconds, from 1 to 5 seconds.
     */
    private static final int RANDOM_DELAY_MIN = 1000;
    private static final int RANDOM_DELAY_MAX = 5000;

    @Autowired
    private Random random;

    /**
     * These are defaults. The setters only affect records created after the change.
     */
    private int maxAttempts = 5;
    private int lockPeriodSeconds = 15 * 60;// default to 15 minutes
    private int lockWindowSeconds = 15 * 60;// default to 15 minutes

    private ConcurrentMap<String, AuthFailures> failures = new ConcurrentHashMap<String, AuthFailures>();


    @Override
    public AuthFailures track(final String username) {
        // Until a failure is stored, each call returns a new record with full attempts.
        AuthFailures res = failures.get(username);
        if (res != null) {
            return res;
        }

        // the tracker is only stored once the first failure is recorded
        return new AuthFailuresImpl(maxAttempts, lockPeriodSeconds, lockWindowSeconds) {
            @Override
            protected void doDelay() {
                AuthFailuresTrackerImpl.this.delay();
            }

            @Override
            protected long now() {
                return AuthFailuresTrackerImpl.this.now();
            }

            // A success drops the stored record, so the next lookup starts again with full
            // attempts.
            @Override
            public void trackSuccess() {
                failures.remove(username);
            }

            @Override
            protected void doTrackFailure() {
                // Storing this record lets later lookups for the user see its counts and
                // timestamps. When another record for the user was stored first, the failure is
                // counted on that one.
                AuthFailures stored = failures.putIfAbsent(username, this);
                if (stored != null && stored != this) {
                    stored.trackFailure();
                }
            }
        };
    }

    protected long now() {
        return System.currentTimeMillis();
    }

    private void delay() {
        long millis = pickRandomDelay();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it. The delay just ends early.
            Thread.currentThread().interrupt();
        }
    }

    private long pickRandomDelay() {
        // Example: nextDouble 0.5 gives 0.5 * 4000 + 1000 = 3000 ms. The range is [1000, 5000).
        long millis = (long) (random.nextDouble() * (RANDOM_DELAY_MAX - RANDOM_DELAY_MIN)) + RANDOM_DELAY_MIN;
        if (millis < RANDOM_DELAY_MIN) {
            millis = RANDOM_DELAY_MIN;
        }
        return millis;
    }

    public void setRandom(Random random) {
        this.random = random;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setLockPeriodSeconds(int lockPeriodSeconds) {
        this.lockPeriodSeconds = lockPeriodSeconds;
    }

    public void setLockWindowSeconds(int lockWindowSeconds) {
        this.lockWindowSeconds = lockWindowSeconds;
    }


}
