/*
 * Contract for tracking one user's login failures, delays and lockout.
 */
package com.vmware.o11n.controlcenter.auth.failurehandling;

public interface AuthFailures {

    void trackFailure();

    void trackSuccess();

    void delay();

    boolean canProceed();
}
