/*
 * A single shared empty statistics object. Its constructor is private, and it reports blank
 * values: an empty name and qualified name, zero time and items, and no child tasks.
 */
package com.vmware.o11n.service.purge;

import java.util.Collections;
import java.util.List;

/**
 * Statistics of a purge that records none.
 */
public class NullStatistics implements IStatistics {
    /**
     * The only instance, since the constructor is private, so it can be compared by identity.
     */
    public static final IStatistics NULL_TASK_INFO = new NullStatistics();

    private NullStatistics() {
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public List<String> getQualifiedName() {
        // An immutable empty list; callers cannot add names to it.
        return Collections.emptyList();
    }

    @Override
    public long getTimeInMilis() {
        return 0;
    }

    @Override
    public int getProcessedItemsCount() {
        return 0;
    }

    @Override
    public IStatistics getChildTask(String name) {
        return null;
    }
}
