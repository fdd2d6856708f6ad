/*
 * A checked exception that collects a message for each unmet password rule, in the order they are
 * added.
 */
package com.vmware.o11n.controlcenter.auth.password;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every password rule that was not met.
 */
public class WeakPasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<String> violations = new ArrayList<String>();

    public void addViolation(String violation) {
        violations.add(violation);
    }

    /**
     * Returns the live list, not a copy, so changes by the caller show in the exception.
     */
    public List<String> getViolations() {
        return violations;
    }
}
