/*
 * Wraps the on-premise profile check so callers need not depend on the Spring environment.
 */
package com.calvitra.infrastructure;

public interface ProfileInfo {

    boolean isOnPremiseProfile();
}
