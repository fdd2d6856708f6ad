/*
 * Returns the failure record that belongs to a given username.
 */
package com.vmware.o11n.controlcenter.auth.failurehandling;

public interface AuthFailuresTracker {

    AuthFailures track(String username);

}
