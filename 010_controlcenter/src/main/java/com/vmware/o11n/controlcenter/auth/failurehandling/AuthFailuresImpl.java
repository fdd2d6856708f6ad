package com.vmware.o11n.controlcenter.auth.failurehandling;

/**
 * Counts down attempts from maxAttempts. At zero, canProceed refuses until the lock period since
 * the last counted failure has passed, or the window since the first failure has passed.
 */
public abstract class AuthFailuresImpl implements AuthFailures {

    private final int maxAttempts;

    private final int lockPeriodSeconds;

    private final int lockWindowSizeSeconds;

    private int remainingAttempts;

    private long lastFailureTimestamp;

    private long firstFailureTimestamp;

    public AuthFailuresImpl(int maxAttempts, int lockPeriodSeconds, int lockWindowSizeSeconds) {
        this.maxAttempts = maxAttempts;
        this.lockPeriodSeconds = lockPeriodSeconds;
        this.lockWindowSizeSeconds = lockWindowSizeSeconds;
        this.remainingAttempts = maxAttempts;
    }

    /**
     * when we have one or more authentication failures
     * we start by delaying the next authentication attempt  in order to hamper automated attempts
     * to brute-forcing the authentication.
     * <p>
     * If the user typed the correct password after failing (by accident)
     * we delay the authentication too.
     */
    @Override
    public void delay() {
        if (remainingAttempts < maxAttempts) {
            doDelay();
        }
    }

    @Override
    public synchronized boolean canProceed() {
        if (remainingAttempts > 0) {
            return true;
        }

        long now = now();
        // Example: with lockPeriodSeconds 900, the lock opens 900000 ms after the last counted
        // failure.
        long openAgain = lastFailureTimestamp + lockPeriodSeconds * 1000;
        if (now >= openAgain) {
            remainingAttempts = maxAttempts;
            firstFailureTimestamp = 0;
            return true;
        }

        // Either elapsed period restores full attempts and clears the first-failure mark.
        long resetTrackWindow = firstFailureTimestamp + lockWindowSizeSeconds * 1000;
        if (now >= resetTrackWindow) {
            remainingAttempts = maxAttempts;
            firstFailureTimestamp = 0;
            return true;
        }

        return false;
    }


    protected void doDelay() {
    }

    @Override
    public synchronized void trackFailure() {
        long now = now();

        // Zero means no failure has been seen since the mark was last cleared.
        if (firstFailureTimestamp == 0) {
            firstFailureTimestamp = now;
        }

        remainingAttempts--;
        // Failures past zero are clamped and leave lastFailureTimestamp alone, so further attempts
        // while locked do not extend the lock.
        if (remainingAttempts < 0) {
            remainingAttempts = 0;
        } else {
            lastFailureTimestamp = now;
        }

        // The tracker's override stores this record on the first failure.
        doTrackFailure();
    }

    protected abstract long now();

    protected abstract void doTrackFailure();
}
