// Stand-in for the host's node identity: the id of this server node in a cluster.
package com.vmware.o11n.service.cluster;

public interface INodeService {
    String getInstanceId();
}
