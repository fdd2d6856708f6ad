// Stand-in for the host's node state: whether this server node has started and runs workflows, tasks and policies.
package com.vmware.o11n.integration.initialization;

public interface NodeService {
    /**
     * True once the node has started and runs workflows, tasks and policies.
     */
    boolean isNodeRunning();
}
