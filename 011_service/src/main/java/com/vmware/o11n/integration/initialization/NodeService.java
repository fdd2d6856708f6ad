package com.vmware.o11n.integration.initialization;

/**
 * State of this server node.
 */
public interface NodeService {
    /**
     * True once the node has started and runs workflows, tasks and policies.
     */
    boolean isNodeRunning();
}
