/*
 * Lets callers ask which optional features this host supports.
 */
package com.vmware.o11n.controlcenter.features;

import java.util.Set;

public interface FeatureAvailability
{
    Set<Feature> getAvailable();

    boolean isAvailable(Feature f);
}
