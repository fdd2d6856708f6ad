package com.vmware.o11n.service.purge;

import java.util.List;

/**
 * Time and item count of one purge task and its named child tasks.
 */
public interface IStatistics {
    String getName();

    /**
     * Names from the outermost task down to this one.
     */
    List<String> getQualifiedName();

    long getTimeInMilis();

    int getProcessedItemsCount();

    /**
     * The direct child task of that name, or null.
     */
    IStatistics getChildTask(String name);
}
