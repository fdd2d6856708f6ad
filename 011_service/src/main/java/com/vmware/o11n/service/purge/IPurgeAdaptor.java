package com.vmware.o11n.service.purge;

/**
 * Removes stale data of one kind and reports what it did.
 */
public interface IPurgeAdaptor {
    IStatistics purge() throws Exception;
}
