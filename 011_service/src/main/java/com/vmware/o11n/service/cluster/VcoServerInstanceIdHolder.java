package com.vmware.o11n.service.cluster;

import java.util.UUID;

/**
 * Holds the id of this server instance, written as the running instance id on the tasks, tokens
 * and user interactions it owns. Set by system property com.vmware.o11n.instance-id, else a
 * random id per start.
 */
public class VcoServerInstanceIdHolder {
    private final String instanceId;

    public VcoServerInstanceIdHolder() {
        this(System.getProperty("com.vmware.o11n.instance-id", UUID.randomUUID().toString()));
    }

    public VcoServerInstanceIdHolder(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
