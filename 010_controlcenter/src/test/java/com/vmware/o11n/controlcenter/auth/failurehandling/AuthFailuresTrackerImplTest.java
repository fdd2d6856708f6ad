package com.vmware.o11n.controlcenter.auth.failurehandling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AuthFailuresTrackerImplTest {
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

	private static void lockOut(AuthFailuresTracker tracker) {
		for (int i = 0; i < 5; i++) {
			tracker.track("admin").trackFailure();
		}
		assertFalse(tracker.track("admin").canProceed());
	}
}
