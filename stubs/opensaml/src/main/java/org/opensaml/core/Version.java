// Stand-in for OpenSAML 5 (not served here): only lets the application context start.
package org.opensaml.core;

public final class Version {

    private Version() {
    }

    /** Reports major version 5, so Spring Security takes its OpenSAML 5 classes. */
    public static String getVersion() {
        return "5-standin";
    }
}
