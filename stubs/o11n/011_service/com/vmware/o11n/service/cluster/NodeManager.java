// Stand-in for the host's node manager: starting until plug-ins are installed and the authentication provider is
// connected, then running, announced once with ServerReadyToStartEvent.
package com.vmware.o11n.service.cluster;

import com.vmware.o11n.integration.initialization.NodeService;
import com.vmware.o11n.service.event.ServerReadyToStartEvent;

public class NodeManager extends BaseNodeManager implements INodeService, NodeService {
    private volatile boolean running = false;

    public NodeManager(VcoServerInstanceIdHolder vcoIdHolder) {
        super(vcoIdHolder);
    }

    @Override
    public String getInstanceId() {
        return getVcoIdHolder().getInstanceId();
    }

    @Override
    public boolean isNodeRunning() {
        return running;
    }

    @Override
    protected boolean isNodeStarting() {
        return !running;
    }

    @Override
    protected synchronized void publishServerReadyToRun() {
        if (!running) {
            running = true;
            getApplicationEventPublisher().publishEvent(new ServerReadyToStartEvent(this));
        }
    }
}
