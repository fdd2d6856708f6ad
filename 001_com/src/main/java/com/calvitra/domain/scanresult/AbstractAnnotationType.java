/*
 * Base class for annotation types that gives each instance an ignored flag, false until
 * setIgnored(true); @Transient keeps it out of JPA persistence.
 */
package com.calvitra.domain.scanresult;

import jakarta.persistence.Transient;

public abstract class AbstractAnnotationType {
    @Transient
    public boolean ignored;

    public AbstractAnnotationType() {
    }

    public void setIgnored(boolean ignore) {
        this.ignored = ignore;
    }

    public boolean isIgnored() {
        return this.ignored;
    }
}
