package com.vmware.o11n.service.cluster;

/**
 * Identity of this server node in a cluster.
 */
public interface INodeService {
    String getInstanceId();
}
