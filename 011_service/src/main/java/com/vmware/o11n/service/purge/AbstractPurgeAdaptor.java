package com.vmware.o11n.service.purge;

/**
 * Base of purge adaptors: purge() runs doPurge().
 */
public abstract class AbstractPurgeAdaptor implements IPurgeAdaptor {

    @Override
    public IStatistics purge() throws Exception {
        return doPurge();
    }

    protected abstract IStatistics doPurge() throws Exception;
}
