/*
 * Checks the login failure tracker against a clock the test controls. Five failures for one user
 * block the next attempt. The block ends once 15 minutes pass, and a second block then holds like
 * the first. Failures reported through attempts that were all started before any of them failed
 * still add up to a lockout.
 */
package com.vmware.o11n.controlcenter.auth.failurehandling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuthFailuresTrackerImplTest {
	/**
	 * Fake time in milliseconds, returned by the overridden now(); moving it forward ends a lock.
	 */
	private long now = 1000000L;

	@Test
	void aSecondLockoutHoldsLikeTheFirst() {
		AuthFailuresTracker tracker = new AuthFailuresTrackerImpl() {
			@Override
			protected long now() {
				return now;
			}
		};
		lockOut(tracker);
		now += 15 * 60 * 1000; // the lock period is over
		assertTrue(tracker.track("admin").canProceed());
		lockOut(tracker);
	}

	@Test
	void failuresOfAttemptsStartedTogetherAllCount() {
		AuthFailuresTracker tracker = new AuthFailuresTrackerImpl();
		List<AuthFailures> attempts = new ArrayList<AuthFailures>();
		for (int i = 0; i < 5; i++) {
			attempts.add(tracker.track("admin"));
		}
		for (AuthFailures attempt : attempts) {
			attempt.trackFailure();
		}
		assertFalse(tracker.track("admin").canProceed());
	}

	private static void lockOut(AuthFailuresTracker tracker) {
		for (int i = 0; i < 5; i++) {
			tracker.track("admin").trackFailure();
		}
		assertFalse(tracker.track("admin").canProceed());
	}
}
